/*
 * Runs an RTSP client session. On creation it installs an RtspExchange on the channel, and that
 * exchange later sets the session id and rtspState. The inner Sender numbers each request by CSeq,
 * records it as pending, adds authorization when it can and writes it through the channel.
 */
package rtsp

import android.net.Uri
import exchange.RtspExchange

/** An RTSP client session: its state, credentials and the requests sent and not yet answered, by CSeq. */
class RtspSession(var uri: Uri, val userAgent: String, val sessionListener: Listener, val channel: RtspChannel) {
    var userInfo: String? = null
    var sessionId: String? = null

    /** -1 uninitialised, 0 init, 1 ready, 2 playing. */
    var rtspState = -1
    var authRequested = false
    lateinit var authInfo: AuthInfo
    val sender = Sender()
    private val pending = HashMap<Int, RtspRequest>()

    init {
        channel.exchange = RtspExchange(this)
    }

    interface Listener {
        fun onRequestFailed(message: String?, cause: Throwable?)

        fun onDescribed(response: RtspExchange)

        fun onPlaying(response: RtspExchange)
    }

    inner class Sender {
        val owner get() = this@RtspSession
        var number = 0
        private var last = {}

        fun sendOptions(uri: Uri, sessionId: String?) = send(4, uri, sessionId)

        fun retryLast() = last()

        /** Sends a request with the next CSeq, authorised once the server asked for it and there is user info. */
        fun send(method: Int, uri: Uri, sessionId: String?) {
            // Stored before sending, so retryLast repeats the same method, uri and session id with
            // a new CSeq.
            last = { send(method, uri, sessionId) }
            // CSeq starts at 0 and rises by one for every request, retries included.
            val cseq = number++
            val headers = shared.Carrier(cseq, userAgent, sessionId)
            val info = userInfo
            // authInfo is lateinit, so this check avoids reading it before it is set; without user
            // info no Authorization line is added.
            if (info != null && ::authInfo.isInitialized) {
                headers.addAll(listOf("Authorization: " + authInfo.authorization(info, method, uri)))
            }
            val request = RtspRequest(uri, method, headers.build(), "")
            pending[cseq] = request
            // The request line, the headers, a blank line and the empty body are joined with CRLF
            // by the channel.
            channel.send(listOf("${RtspText.methodName(method)} $uri RTSP/1.0") + headers.lines + listOf("", request.body))
        }
    }

    companion object {
        fun pendingRequests(s: RtspSession): MutableMap<Int, RtspRequest> = s.pending

        fun uriOf(s: RtspSession) = s.uri

        fun senderOf(s: RtspSession) = s.sender

        fun dispatchError(s: RtspSession, error: Throwable) = s.sessionListener.onRequestFailed(error.message, error)
    }
}

class RtspRequest(val uri: Uri, val method: Int, val headers: RtspHeaderSet, val body: String)

class UdpTransportUnsupported(message: String) : app.dispatch.PlaybackFailure(message)
