/*
 * Pairs any value with an integer kind, compared field by field.
 */
package wrap

data class Tagged(val value: Any?, val kind: Int)
