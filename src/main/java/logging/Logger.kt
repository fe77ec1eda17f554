/*
 * Writes info messages to the platform log under the Compress tag.
 */
package logging

import android.util.Log

object Logger {
    fun info(message: String) = Log.i("Compress", message)
}
