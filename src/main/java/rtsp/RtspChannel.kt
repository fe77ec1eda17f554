package rtsp

import app.dispatch.DispatchRunnable
import exchange.RtspExchange
import support.TextJoiner
import java.io.OutputStream

/** The session's connection: messages go out as CRLF-joined lines through its writer. */
class RtspChannel(output: OutputStream) {
    var closed = false
    var exchange: RtspExchange? = null
    val writer = RtspWriter(output, this)

    /**
     * Lines are joined with CRLF and nothing is appended, so callers add the empty line that ends
     * the header.
     */
    fun send(lines: List<String>) = DispatchRunnable(27, writer, TextJoiner(RtspText.CRLF).join(lines).toByteArray()).run()
}

class RtspWriter(val output: OutputStream, val owner: RtspChannel)
