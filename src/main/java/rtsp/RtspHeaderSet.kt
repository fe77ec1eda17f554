/*
 * Builds a header multimap from the carrier's "Name: value" lines, keeping their order and
 * duplicates. Known names are mapped to one spelling, so lookups of them ignore case.
 */
package rtsp

import com.google.common.collect.LinkedListMultimap
import com.google.common.collect.ListMultimap
import shared.Carrier
import util.Checks

/** Headers from "Name: value" lines, keyed by canonical name. */
class RtspHeaderSet(builder: Carrier) {
    val entries: ListMultimap<String, String> = LinkedListMultimap.create()

    init {
        for (line in builder.lines) {
            val colon = line.indexOf(':')
            // A line with no colon, or one that starts with a colon, is rejected.
            Checks.checkArgument(colon > 0)
            entries.put(canonicalName(line.substring(0, colon).trim()), line.substring(colon + 1).trim())
        }
    }

    /**
     * Returns the last value of a repeated header, or null when there is none.
     */
    fun value(name: String) = entries.get(canonicalName(name)).lastOrNull()

    fun toMultimap() = entries

    companion object {
        private val KNOWN = listOf(
            "Authorization", "CSeq", "Content-Length", "Content-Type", "Location", "Public", "Range",
            "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate",
        )

        fun canonicalName(name: String) = KNOWN.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
    }
}
