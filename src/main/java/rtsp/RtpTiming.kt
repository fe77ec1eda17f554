/*
 * Parses an RTP-Info header into one timing per comma-separated entry, each made of
 * semicolon-separated key=value fields.
 */
package rtsp

import android.net.Uri
import collect.FixedList
import media.ParseFailure
import java.net.URI

/** One stream of an RTP-Info header: its uri, first sequence number and RTP time. */
data class RtpTiming(val uri: Uri, val sequence: Int, val rtpTime: Long) {
    companion object {
        fun parseList(sessionUri: Uri, header: String): FixedList<RtpTiming> = FixedList(
            header.split(",").map { entry ->
                val fields = entry.split(";").map { it.trim() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
                val url = fields["url"]
                val seq = fields["seq"]?.toIntOrNull()
                val rtpTime = fields["rtptime"]?.toLongOrNull()
                // An entry needs a url and at least one of seq and rtptime; whichever of those two
                // is missing becomes -1.
                if (url == null || (seq == null && rtpTime == null)) {
                    throw ParseFailure.malformed(entry, null)
                }
                // The url is resolved against the session uri, so a relative url is taken under it
                // and an absolute one is kept as it is.
                RtpTiming(Uri.parse(URI.create(sessionUri.toString()).resolve(url).toString()), seq ?: -1, rtpTime ?: -1)
            },
        )
    }
}
