package exchange

import collect.FixedList
import rtsp.RtpTiming
import rtsp.RtspHeaderSet
import rtsp.RtspRange
import rtsp.RtspSession
import rtsp.SessionDescription
import shared.Carrier
import wrap.Tagged

/** The session's message listener and, built by the other constructors, a DESCRIBE or PLAY result. */
class RtspExchange private constructor(
    val client: RtspSession?,
    val kind: Int,
    val headers: RtspHeaderSet? = null,
    val description: SessionDescription? = null,
    val range: RtspRange? = null,
    val timings: FixedList<RtpTiming>? = null,
) {
    constructor(client: RtspSession) : this(client, 0)

    constructor(kind: Int, headers: RtspHeaderSet, description: SessionDescription) :
        this(null, kind, headers, description)

    /**
     * A PLAY result; kind 6 is PLAY in RtspText's numbering.
     */
    constructor(range: RtspRange, timings: FixedList<RtpTiming>) : this(null, 6, range = range, timings = timings)

    /** Sends DESCRIBE when the server offers it. */
    fun onOptions(result: Carrier) {
        // Only the listener form has a client; on a result object these calls throw.
        val session = client!!
        // 2 is DESCRIBE in RtspText's numbering, so OPTIONS' Public list must contain it.
        if (2 in result.owner as List<*>) {
            session.sender.send(2, session.uri, session.sessionId)
        } else {
            session.sessionListener.onRequestFailed("DESCRIBE not supported.", null)
        }
    }

    fun onDescribe(response: RtspExchange) = client!!.sessionListener.onDescribed(response)

    fun onSetup(session: Tagged) {
        // SETUP gives the session id later requests carry, and moves the state to ready (1).
        client!!.sessionId = session.value as String
        client.rtspState = 1
    }

    fun onPlay(response: RtspExchange) {
        client!!.rtspState = 2
        client.sessionListener.onPlaying(response)
    }

    /** A message that could not be written fails the session's request. */
    fun onSendingFailed(e: Exception) = RtspSession.dispatchError(client!!, e)

    fun onPause() {
        client!!.rtspState = 1
    }
}
