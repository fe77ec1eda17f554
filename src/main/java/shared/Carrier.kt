package shared

import collect.FixedList
import futures.ResolvableFutureBase
import rtsp.RtspHeaderSet

/**
 * One holder for small helpers, told apart by kind: kind 23 gathers the header lines of an RTSP
 * message; others hold an owner (an OPTIONS result's methods, a renderer, a playlist source, a future).
 */
class Carrier(val kind: Int, val owner: Any? = null) {
    val lines = ArrayList<String>()

    /**
     * Header lines in sending order: CSeq, User-Agent, then Session only when an id is known.
     */
    constructor(cseq: Int, userAgent: String, sessionId: String?) : this(23) {
        lines += "CSeq: $cseq"
        lines += "User-Agent: $userAgent"
        if (sessionId != null) {
            lines += "Session: $sessionId"
        }
    }

    constructor(methods: FixedList<Int>) : this(4, methods)

    fun addAll(lines: List<String>) = apply { this.lines += lines }

    fun build() = RtspHeaderSet(this)

    /**
     * Only for a carrier whose owner is a ResolvableFutureBase; otherwise the cast throws.
     */
    fun fail(e: Throwable) = (owner as ResolvableFutureBase).fail(e)
}
