/*
 * Sends a message on a named channel: the codec encodes it, and the reply bytes are decoded before
 * they reach the Reply callback.
 */
package channels

import messenger.Messenger
import pigeon.PigeonCodec

class MessageChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: PigeonCodec,
    private val taskQueue: Any?,
) {
    fun interface Reply {
        fun reply(value: Any?)
    }

    fun send(message: Any?, reply: Reply) = messenger.send(name, codec.encode(message)) { reply.reply(codec.decode(it)) }
}
