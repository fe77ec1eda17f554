/*
 * Runs three unrelated jobs through DispatchRunnable on the main looper in one Robolectric test
 * and prints what each produced. The jobs are an RTSP OPTIONS exchange, a video size event
 * reaching player listeners, and a PNG compressed into a JPEG. Posting only queues the work:
 * nothing runs until the looper is idled, so the printed output follows the order of posting.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import collect.FixedList
import compress.CompressJob
import exchange.RtspExchange
import io.flutter.plugin.common.MethodCall
import media.FrameSize
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import player.PlaybackState
import player.PlayerCore
import player.Timeline
import rendering.RendererEvents
import rtsp.RtspChannel
import rtsp.RtspSession
import java.io.ByteArrayOutputStream

/** The example: an app's part for three kinds, posted on the main looper. Run by `mvn -q test -Dtest=DispatchExample`. */
@RunWith(RobolectricTestRunner::class)
class DispatchExample {
    @Test
    fun run() {
        val main = Handler(Looper.getMainLooper())
        val sent = ByteArrayOutputStream()
        val session = RtspSession(Uri.parse("rtsp://camera/stream"), "example", object : RtspSession.Listener {
            override fun onRequestFailed(message: String?, cause: Throwable?) = println("RTSP failed: $message")

            override fun onDescribed(response: RtspExchange) {}

            override fun onPlaying(response: RtspExchange) {}
        }, RtspChannel(sent))
        // Writing OPTIONS first creates a request under CSeq 0, which the canned answer below must
        // carry in order to match it.
        session.sender.sendOptions(session.uri, null)
        val answer = listOf("RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, DESCRIBE, PLAY", "", "")
        // Kind 26 feeds the answer lines to the session's exchange; because Public offers
        // DESCRIBE, a DESCRIBE request is written next and also ends up in sent.
        main.post(DispatchRunnable(26, session.channel.exchange, FixedList(answer)))

        val core = PlayerCore(PlaybackState(Timeline(), PeriodKey("period"), 0, 0))
        core.listeners += { flag, event -> println("Player event $flag: $event") }
        main.post(DispatchRunnable(4, RendererEvents(core.ComponentListener()), FrameSize()))

        val image = ByteArrayOutputStream()
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image)
        val call = MethodCall("compressWithList", listOf(image.toByteArray(), 100, 40, 80, 90, false, 0, false, 1))
        val job = CompressJob(call) {
            val jpeg = it as ByteArray
            // Only the JPEG bounds are decoded, with inJustDecodeBounds, so the size can be
            // printed without decoding any pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
            println("A 400x200 PNG of ${image.size()} bytes, turned 90 degrees: a ${options.outWidth}x${options.outHeight} JPEG of ${jpeg.size} bytes")
        }
        main.post(DispatchRunnable(10, job, RuntimeEnvironment.getApplication()))

        // Idling the shadow looper runs all three posted runnables on this thread, in the order
        // they were posted.
        shadowOf(Looper.getMainLooper()).idle()
        println("RTSP requests sent:\n$sent")
    }
}
