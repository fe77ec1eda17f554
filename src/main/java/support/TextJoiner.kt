/*
 * Joins the elements of any iterable into one string, with the fixed separator between neighbours.
 */
package support

class TextJoiner(private val separator: String) {
    fun join(parts: Iterable<*>) = parts.joinToString(separator)
}
