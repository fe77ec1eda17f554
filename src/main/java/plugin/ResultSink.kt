/*
 * A single-method callback that receives a serializable result.
 */
package plugin

import java.io.Serializable

fun interface ResultSink {
    fun deliver(result: Serializable)
}
