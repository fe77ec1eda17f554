/*
 * Holds shared helpers: formatting pinned to Locale.US so that digits don't vary with the device
 * locale, precondition checks that throw, error logging, and a one-method interface that reads an
 * Int.
 */
package util

import android.util.Log
import java.util.Locale

object Platform {
    fun format(fmt: String, vararg args: Any?) = String.format(Locale.US, fmt, *args)
}

object Checks {
    fun checkArgument(expression: Boolean) = require(expression)

    fun checkState(expression: Boolean) = check(expression)

    fun checkNotNull(reference: Any?) = reference ?: throw NullPointerException()

    fun logError(tag: String, message: String, t: Throwable) = Log.e(tag, message, t)
}

fun interface IntValue {
    fun read(): Int
}
