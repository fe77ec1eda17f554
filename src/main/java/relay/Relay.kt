/*
 * Wraps a sink that takes the string values pushed to it.
 */
package relay

class Relay(val sink: Sink) {
    fun interface Sink {
        fun push(value: String)
    }
}
