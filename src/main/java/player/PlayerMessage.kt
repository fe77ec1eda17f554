/*
 * A message for a target; markDelivered records that it was processed, and delivered stays true
 * once any call has passed true.
 */
package player

class PlayerMessage(val target: Target, val type: Int, val payload: Any?) {
    var delivered = false
    var processed = false

    fun interface Target {
        fun handleMessage(type: Int, payload: Any?)
    }

    @Synchronized
    fun markDelivered(isDelivered: Boolean) {
        delivered = delivered || isDelivered
        processed = true
    }
}

class PlaybackError(message: String) : Exception(message)
