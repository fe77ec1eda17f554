package app.dispatch

/** An RTSP message: the status (or kind), the headers and the body. */
class RtspEnvelope(val number: Int, val head: Any?, val tail: Any?)

open class PlaybackFailure : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}
