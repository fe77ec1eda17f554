/*
 * Tests a tile request made through DispatchRunnable kind 7, in which the worker asks the Dart
 * side over a Pigeon channel. A fake messenger decodes each request, records it, and replies with
 * an encoded answer. The tests also check error replies and the codec's handling of long values.
 */
package app.dispatch

import messenger.Messenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import pigeon.PigeonCodec
import pigeon.TilePoint
import pigeon.TileWorker
import plugin.MapsCallbacks
import plugin.TileController
import java.nio.ByteBuffer

class TileJobTest {
    private val codec = PigeonCodec.INSTANCE
    private val requests = ArrayList<Pair<String, Any?>>()

    /** Asks for a tile from a host whose Dart side answers the decoded request with [answer]. */
    private fun request(answer: (List<*>) -> Any?): TileWorker {
        val messenger = object : Messenger {
            override fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
                val arguments = codec.decode(message) as List<*>
                requests += channel to arguments
                reply(codec.encode(answer(arguments)))
            }
        }
        // The .7 suffix ends the channel name, and 3 is sent as the request's third argument.
        val worker = TileWorker(TileController(MapsCallbacks(messenger, ".7"), "overlay"), 3)
        DispatchRunnable(7, worker, TilePoint(1, 2)).run()
        return worker
    }

    @Test
    fun tileComesFromDartSide() {
        // The answer is an array one byte longer than the third argument, so a 4-byte tile proves
        // that the tile came from this reply.
        val worker = request { listOf(ByteArray(((it[2] as Long) + 1).toInt())) }
        val channel = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile.7"
        assertEquals(listOf(channel to listOf("overlay", TilePoint(1, 2), 3L)), requests)
        assertEquals(4, (worker.tile as ByteArray).size)
    }

    @Test
    fun errorAnswersReachWorker() {
        // A three-element reply is read as code, message and details; a null reply becomes a
        // connection error naming the channel.
        assertEquals("code: message", request { listOf("code", "message", null) }.error!!.message)
        assertEquals(
            "Unable to establish connection on channel: '${requests.last().first}'.",
            request { null }.error!!.message,
        )
    }

    @Test
    fun longValuesComeThroughWhole() {
        val text = "x".repeat(300)
        val bytes = ByteArray(70_000) { it.toByte() }
        val encoded = codec.encode(listOf(text, bytes, -5, true))!!
        assertEquals(listOf(12, 4, 7, 254, 44, 1), (0 until 6).map { encoded.get(it).toInt() and 0xFF })
        val decoded = codec.decode(encoded) as List<*>
        assertEquals(listOf(text, -5, true), listOf(decoded[0], decoded[2], decoded[3]))
        assertArrayEquals(bytes, decoded[1] as ByteArray)
        // 300 characters and 70,000 bytes are too long for a one-byte length, and the byte array's
        // header begins after the 6-byte prefix and the 300 string bytes.
        val bytesAt = 6 + 300
        assertEquals(listOf(8, 255, 0x70, 0x11, 1, 0), (bytesAt until bytesAt + 6).map { encoded.get(it).toInt() and 0xFF })
    }
}
