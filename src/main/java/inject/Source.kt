/*
 * A single-method provider whose get may return null.
 */
package inject

fun interface Source {
    fun get(): Any?
}
