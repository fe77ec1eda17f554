package replies

import channels.MessageChannel
import pigeon.TileWorker

/** Hands a tile answer to its worker: [tile], or [code, message, details] for an error. */
class ReplyHandler(val kind: Int, private val worker: TileWorker, private val channelName: String) : MessageChannel.Reply {
    override fun reply(value: Any?) {
        // Two or more elements mean an error, one a tile; null, an empty list or any other value
        // means no answer.
        if (value is List<*> && value.size > 1) {
            worker.error = Exception("${value[0]}: ${value[1]}")
        } else if (value is List<*> && value.size == 1) {
            worker.tile = value[0]
        } else {
            worker.error = Exception("Unable to establish connection on channel: '$channelName'.")
        }
    }
}
