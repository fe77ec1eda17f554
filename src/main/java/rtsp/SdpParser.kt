/*
 * Parses SDP text line by line. Attributes before the first m= line go to the session, and each m=
 * line opens a new media section that collects the a= lines after it; other line types are checked
 * but ignored.
 */
package rtsp

import media.ParseFailure

/** A session description: its attributes and media sections, each an m= line with its a= attributes. */
class SessionDescription {
    val attributes = LinkedHashMap<String, String>()
    val media = ArrayList<Pair<String, MutableMap<String, String>>>()
}

object SdpParser {
    private val LINE = Regex("([a-z])=(.*)")

    fun parse(text: String): SessionDescription {
        val description = SessionDescription()
        var attributes: MutableMap<String, String> = description.attributes
        for (line in text.split("\n").map { it.trimEnd('\r') }.filter { it.isNotEmpty() }) {
            // Any non-empty line that is not a letter, '=' and a value rejects the whole
            // description.
            val (type, value) = LINE.matchEntire(line)?.destructured ?: throw ParseFailure.malformed(line, null)
            if (type == "m") {
                attributes = LinkedHashMap()
                description.media += value to attributes
            } else if (type == "a") {
                // An attribute with no colon is stored with an empty value, and a repeated name
                // overwrites the earlier one.
                attributes[value.substringBefore(':')] = value.substringAfter(':', "")
            }
        }
        return description
    }
}
