/*
 * A single-method callback taking one int, usable as a lambda.
 */
package callbacks

fun interface IntCallback {
    fun accept(value: Int)
}
