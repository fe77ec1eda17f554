/*
 * Defines a resolvable future, and a pair of a thread priority and a StrictMode policy.
 */
package threads

import android.os.StrictMode
import futures.ResolvableFutureBase

class TaskFuture : ResolvableFutureBase()

class PriorityThreadSpec(val priority: Int, val policy: StrictMode.ThreadPolicy?)
