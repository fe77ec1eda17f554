/*
 * A single-method supplier of a value, which may be null.
 */
package channels

fun interface ValueSource {
    fun compute(): Any?
}
