/*
 * Text helpers for RTSP: they convert method names to and from 1-based numbers, parse the Public,
 * Session and WWW-Authenticate headers, and strip user info from uris. AuthInfo then builds the
 * Authorization value for each request.
 */
package rtsp

import android.net.Uri
import collect.FixedList
import media.ParseFailure
import java.security.MessageDigest
import java.util.Base64
import java.util.regex.Pattern

object RtspText {
    val REQUEST_LINE: Pattern = Pattern.compile("([A-Z_]+) (.*) RTSP/1\\.0")
    val STATUS_LINE: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)")
    const val CRLF = "\r\n"

    /** Methods are numbered from 1 in this order. */
    private val METHODS = listOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "PLAY_NOTIFY", "RECORD",
        "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN",
    )
    private val SESSION = Regex("([\\w$.+\\-]+)(;\\s?timeout=\\d+)?")
    private val AUTH_PARAM = Regex("(\\w+)=\"([^\"]*)\"")

    /**
     * Numbers are 1-based, so methodName(2) is DESCRIBE, the value onOptions looks for; 0 or
     * anything above 12 throws.
     */
    fun methodName(method: Int) = METHODS[method - 1]

    fun parseMethod(name: String): Int {
        val index = METHODS.indexOf(name)
        // A single unknown name in a Public header fails the whole parse.
        require(index >= 0) { "Unknown RTSP method: $name" }
        return index + 1
    }

    fun parsePublicHeader(header: String?): FixedList<Int> =
        FixedList(header?.split(",")?.map { parseMethod(it.trim()) } ?: emptyList())

    /**
     * Returns only the id, dropping any ";timeout=N" suffix.
     */
    fun parseSessionHeader(header: String) =
        SESSION.matchEntire(header)?.groupValues?.get(1) ?: throw ParseFailure.malformed(header, null)

    fun withoutUserInfo(uri: Uri): Uri =
        uri.buildUpon().encodedAuthority(uri.encodedAuthority?.substringAfter('@')).build()

    fun userInfoOf(uri: Uri): String? = uri.userInfo

    fun parseAuthHeader(header: String): AuthInfo {
        val scheme = when (header.substringBefore(' ')) {
            "Basic" -> 1
            "Digest" -> 2
            else -> throw ParseFailure.malformed("Invalid WWW-Authenticate header $header", null)
        }
        val params = AUTH_PARAM.findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        // A missing realm, nonce or opaque becomes an empty string.
        return AuthInfo(scheme, params["realm"] ?: "", params["nonce"] ?: "", params["opaque"] ?: "")
    }
}

class AuthInfo(val scheme: Int, val realm: String, val nonce: String, val opaque: String) {
    /** The Authorization value: Basic credentials, or the RFC 2617 digest response without qop. */
    fun authorization(userInfo: String, method: Int, uri: Uri): String {
        if (scheme == 1) {
            return "Basic " + Base64.getEncoder().encodeToString(userInfo.toByteArray())
        }
        // User info is split at its first colon into a user and a password.
        val user = userInfo.substringBefore(':')
        val secret = md5("$user:$realm:${userInfo.substringAfter(':')}")
        // The response is MD5(HA1:nonce:HA2) with HA2 = MD5(method:uri), which is the form without
        // qop.
        val response = md5("$secret:$nonce:${md5("${RtspText.methodName(method)}:$uri")}")
        val digest = "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\""
        // opaque is echoed only when the server sent one.
        return if (opaque.isEmpty()) digest else "$digest, opaque=\"$opaque\""
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
