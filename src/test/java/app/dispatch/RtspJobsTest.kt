/*
 * Tests an RTSP session driven by two DispatchRunnable kinds. Kind 26 hands a fixed list of
 * response lines to the session's exchange, and kind 27 writes bytes through an RtspWriter.
 * Requests are written as text to out, and the listener collects failures along with DESCRIBE and
 * PLAY answers. Most tests plant a pending request under CSeq 5 with pending() and then answer it,
 * so each response path can be reached without sending the request first.
 */
package app.dispatch

import android.net.Uri
import collect.FixedList
import exchange.RtspExchange
import media.ParseFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rtsp.RtpTiming
import rtsp.RtspChannel
import rtsp.RtspRange
import rtsp.RtspRequest
import rtsp.RtspSession
import rtsp.RtspText
import rtsp.RtspWriter
import rtsp.SdpParser
import rtsp.UdpTransportUnsupported
import shared.Carrier
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class RtspJobsTest {
    private val out = ByteArrayOutputStream()
    private val failures = ArrayList<Any?>()
    private val results = ArrayList<RtspExchange>()
    private val session = RtspSession(
        Uri.parse("rtsp://host/media"),
        "ua",
        object : RtspSession.Listener {
            override fun onRequestFailed(message: String?, cause: Throwable?) {
                failures += cause ?: message
            }

            override fun onDescribed(response: RtspExchange) {
                results += response
            }

            override fun onPlaying(response: RtspExchange) {
                results += response
            }
        },
        RtspChannel(out),
    )

    private fun answer(vararg lines: String) = DispatchRunnable(26, session.channel.exchange, FixedList(lines.toList())).run()

    private fun ok(cseq: Int, vararg rest: String) = answer("RTSP/1.0 200 OK", "CSeq: $cseq", *rest)

    /**
     * Returns what has been written and clears it, so each check sees only the newest request.
     */
    private fun written() = out.toString().also { out.reset() }

    /**
     * Registers a request with the given method code directly in the session's pending map under
     * CSeq 5; an answer must carry CSeq 5 to match it.
     */
    private fun pending(method: Int, vararg headers: String) {
        RtspSession.pendingRequests(session)[5] = RtspRequest(session.uri, method, Carrier(23).addAll(headers.toList()).build(), "")
    }

    /**
     * A failure may be an exception or a plain message; this returns its text either way and
     * requires that there is exactly one.
     */
    private fun failure() = failures.single().let { if (it is Exception) it.message else it }

    @Test
    fun optionsAnswerSendsDescribeWhenOffered() {
        session.sender.sendOptions(session.uri, null)
        // The first request gets CSeq 0 and carries the User-Agent given to the session.
        assertEquals("OPTIONS rtsp://host/media RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: ua\r\n\r\n", written())
        ok(0, "Public: OPTIONS, DESCRIBE", "", "")
        assertEquals("DESCRIBE rtsp://host/media RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: ua\r\n\r\n", written())
        // Answering a planted method-4 request with a Public header that lacks DESCRIBE reports a
        // failure instead of sending DESCRIBE.
        pending(4)
        ok(5, "Public: OPTIONS, PLAY", "", "")
        assertEquals("DESCRIBE not supported.", failure())
    }

    @Test
    fun describeAnswerIsParsed() {
        pending(2)
        // The SDP body follows the blank line. Session-level attributes and each media line, with
        // its own attributes, are split out.
        ok(5, "Content-Type: application/sdp", "", "v=0", "a=range:npt=0-", "m=video 0 RTP/AVP 96", "a=control:track1")
        val description = results.single().description!!
        assertEquals("npt=0-", description.attributes["range"])
        assertEquals("video 0 RTP/AVP 96" to mapOf("control" to "track1"), description.media.single())
    }

    @Test
    fun setupAnswerKeepsSession() {
        pending(10)
        // The session id is taken before the semicolon, which drops the timeout parameter, and the
        // state becomes 1.
        ok(5, "Session: abc;timeout=60", "Transport: RTP/AVP/TCP", "", "")
        assertEquals("abc" to 1, session.sessionId to session.rtspState)
        pending(10)
        // Without a Transport header the answer fails, and the cause is wrapped in a
        // PlaybackFailure.
        ok(5, "Session: abc", "", "")
        assertEquals("Missing mandatory session or transport header", (failures.single() as PlaybackFailure).cause!!.message)
    }

    @Test
    fun playAndPauseAnswersSetState() {
        pending(6)
        // The relative url track1 is resolved against the session uri's host. The second entry
        // lacks rtptime, so its rtptime defaults to -1. npt seconds become microseconds, so 20.5
        // gives 20,500,000.
        ok(5, "Range: npt=10-20.5", "RTP-Info: url=track1;seq=4;rtptime=9, url=rtsp://other/t2;seq=5", "", "")
        val play = results.single()
        assertEquals(RtspRange(10_000_000, 20_500_000), play.range)
        assertEquals(
            listOf(RtpTiming(Uri.parse("rtsp://host/track1"), 4, 9), RtpTiming(Uri.parse("rtsp://other/t2"), 5, -1)),
            play.timings,
        )
        assertEquals(2, session.rtspState)
        pending(6)
        // An answer without Range, with an RTP-Info entry that has no url, gives the default range
        // and no timings.
        ok(5, "RTP-Info: seq=4", "", "")
        assertEquals(RtspRange.DEFAULT to emptyList<RtpTiming>(), results[1].range to results[1].timings)
        pending(5)
        ok(5, "", "")
        assertEquals(1, session.rtspState)
    }

    @Test
    fun redirectSendsOptionsToNewLocation() {
        pending(2)
        // A redirect moves the session to the Location uri, keeping its user info apart, and
        // starts over with OPTIONS.
        answer("RTSP/1.0 302 Found", "CSeq: 5", "Location: rtsp://u:p@other/x", "", "")
        assertEquals("rtsp://other/x" to "u:p", session.uri.toString() to session.userInfo)
        assertTrue(written().startsWith("OPTIONS rtsp://other/x RTSP/1.0\r\n"))
        pending(2)
        answer("RTSP/1.0 301 Moved", "CSeq: 5", "", "")
        assertEquals("Redirection without new location.", failure())
    }

    @Test
    fun unauthorizedRetriesOnceWithDigest() {
        session.userInfo = "u:p"
        session.sender.sendOptions(session.uri, null)
        written()
        // Two challenges are offered; the retry answers the Digest one, using the user from
        // userInfo and the next CSeq.
        answer("RTSP/1.0 401 Unauthorized", "CSeq: 0", "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"", "WWW-Authenticate: Basic realm=\"r\"", "", "")
        val retry = written()
        assertTrue(retry, retry.startsWith("OPTIONS rtsp://host/media RTSP/1.0\r\nCSeq: 1\r\n"))
        assertTrue(retry, retry.contains("Authorization: Digest username=\"u\", realm=\"r\", nonce=\"n\", uri=\"rtsp://host/media\", response=\"51871ab58a11da49bc0744266c02e654\""))
        // A second 401 is not retried but reported as a failure.
        answer("RTSP/1.0 401 Unauthorized", "CSeq: 1", "", "")
        assertEquals("OPTIONS 401", failure())
    }

    @Test
    fun errorCodesAndUnmatchedAnswers() {
        pending(10, "Transport: RTP/AVP;unicast")
        // The repeated 461 leaves only one failure in the list.
        answer("RTSP/1.0 461 Unsupported Transport", "CSeq: 5", "", "")
        answer("RTSP/1.0 461 Unsupported Transport", "CSeq: 5", "", "")
        assertTrue(failures.single() is UdpTransportUnsupported)
        failures.clear()
        pending(4)
        // Error answers to a method-4 request become PlaybackFailures whose message names OPTIONS
        // and the status code.
        answer("RTSP/1.0 401 Unauthorized", "CSeq: 5", "", "")
        pending(4)
        answer("RTSP/1.0 404 Not Found", "CSeq: 5", "", "")
        assertEquals(listOf("OPTIONS 401", "OPTIONS 404"), failures.map { (it as PlaybackFailure).message })
    }

    @Test
    fun incomingRequestIsAnswered405() {
        session.sessionId = "abc"
        // A request from the server is refused with 405, echoing its CSeq and adding the session
        // id, after which the sender's number is 8.
        answer("GET_PARAMETER rtsp://host/media RTSP/1.0", "CSeq: 7", "", "")
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: ua\r\nSession: abc\r\n\r\n", written())
        assertEquals(8, session.sender.number)
    }

    @Test
    fun writerWritesAndReportsFailure() {
        DispatchRunnable(27, RtspWriter(out, session.channel), byteArrayOf(1, 2)).run()
        assertEquals(listOf<Byte>(1, 2), out.toByteArray().toList())
        val broken = object : OutputStream() {
            override fun write(b: Int) = throw java.io.IOException()
        }
        // A write that throws is reported to the listener rather than thrown out of run.
        DispatchRunnable(27, RtspWriter(broken, session.channel), byteArrayOf(1)).run()
        assertTrue(failures.single() is java.io.IOException)
    }

    @Test
    fun parsersRejectMalformedInput() {
        for (parse in listOf<() -> Any>(
            { RtspText.parseSessionHeader("a b") },
            { RtspText.parseAuthHeader("Bearer x") },
            { RtspRange.parse("clock=1-2") },
            { RtpTiming.parseList(session.uri, "seq=1;rtptime=2") },
            { RtpTiming.parseList(session.uri, "url=a") },
            { SdpParser.parse("v=0\r\nbad") },
        )) {
            assertThrows(ParseFailure::class.java) { parse() }
        }
        // npt=now- starts at 0 and keeps the default end.
        assertEquals(RtspRange(0, RtspRange.DEFAULT.endUs), RtspRange.parse("npt=now-"))
        assertThrows(IllegalArgumentException::class.java) { RtspText.parseMethod("FETCH") }
        // A header line without a colon throws out of run, while an unknown method in Public is
        // reported as a failure.
        assertThrows(IllegalArgumentException::class.java) { answer("RTSP/1.0 200 OK", "no colon", "", "") }
        pending(4)
        ok(5, "Public: FETCH", "", "")
        assertTrue((failures.single() as PlaybackFailure).cause is IllegalArgumentException)
    }
}
