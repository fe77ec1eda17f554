package messenger

import java.nio.ByteBuffer

/** The host's binary messenger. */
interface Messenger {
    /**
     * message may be null; reply gets the answer's buffer, which may be null.
     */
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit)
}
