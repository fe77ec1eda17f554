/*
 * Parses "npt=start-end" ranges: a start of "now" means 0, a missing end takes DEFAULT's endUs,
 * and seconds become microseconds by decimal shifting.
 */
package rtsp

import media.ParseFailure

/** A Range header's normal play time, in microseconds. */
data class RtspRange(val startUs: Long, val endUs: Long) {
    companion object {
        val DEFAULT = RtspRange(0, -9223372036854775807L)
        private val NPT = Regex("npt=(now|[\\d.]+)-([\\d.]+)?")

        fun parse(header: String): RtspRange {
            val (start, end) = NPT.matchEntire(header)?.destructured ?: throw ParseFailure.malformed(header, null)
            return RtspRange(if (start == "now") 0 else micros(start, header), if (end.isEmpty()) DEFAULT.endUs else micros(end, header))
        }

        private fun micros(seconds: String, header: String) =
            seconds.toBigDecimalOrNull()?.movePointRight(6)?.toLong() ?: throw ParseFailure.malformed(header, null)
    }
}
