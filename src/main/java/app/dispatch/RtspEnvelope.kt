package app.dispatch

import rtsp.RtspHeaderSet

/** An RTSP response: its status, headers and body. */
class RtspEnvelope(val status: Int, val headers: RtspHeaderSet, val messageBody: String)

/**
 * Built with either a message or a cause, not both.
 */
open class PlaybackFailure : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}
