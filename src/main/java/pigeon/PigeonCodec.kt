/*
 * Encodes values to bytes and back in the host's standard message format. write emits a type byte
 * and then the payload, with numbers little-endian and a size prefix before strings, bytes and
 * lists; read reverses this recursively. A TilePoint travels as type 129 wrapping a two-element
 * list.
 */
package pigeon

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The host's standard message codec, little-endian, for the values the tile request uses, with TilePoint as type 129. */
class PigeonCodec {
    fun encode(value: Any?): ByteBuffer? {
        // A null message becomes no buffer at all rather than a type-0 byte, and decode likewise
        // maps a null buffer to null.
        value ?: return null
        val out = ByteArrayOutputStream()
        write(out, value)
        return ByteBuffer.wrap(out.toByteArray())
    }

    /**
     * Sets the buffer to little-endian to match the byte order that little writes.
     */
    fun decode(buffer: ByteBuffer?) = buffer?.let { read(it.order(ByteOrder.LITTLE_ENDIAN)) }

    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int -> little(out.apply { write(3) }, value.toLong(), 4)
            is Long -> little(out.apply { write(4) }, value, 8)
            is String -> bytes(out.apply { write(7) }, value.toByteArray())
            is ByteArray -> bytes(out.apply { write(8) }, value)
            is TilePoint -> write(out.apply { write(129) }, listOf(value.x, value.y))
            is List<*> -> {
                // A list writes its size and then each element through write, so nested lists and
                // TilePoints recurse.
                size(out.apply { write(12) }, value.size)
                value.forEach { write(out, it) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * Writes the low count bytes, least significant first; for example, Int 258 with count 4 gives
     * 02 01 00 00.
     */
    private fun little(out: ByteArrayOutputStream, value: Long, count: Int) =
        repeat(count) { out.write((value shr 8 * it).toInt() and 0xFF) }

    /** Sizes below 254 take one byte, then 254 and two bytes, then 255 and four. */
    private fun size(out: ByteArrayOutputStream, size: Int) = when {
        size < 254 -> out.write(size)
        // For example, a size of 300 writes 254 and then 2C 01.
        size <= 0xFFFF -> little(out.apply { write(254) }, size.toLong(), 2)
        else -> little(out.apply { write(255) }, size.toLong(), 4)
    }

    private fun bytes(out: ByteArrayOutputStream, bytes: ByteArray) {
        size(out, bytes.size)
        out.write(bytes)
    }

    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt() and 0xFF) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        7 -> String(bytes(buffer))
        8 -> bytes(buffer)
        12 -> List(size(buffer)) { read(buffer) }
        // Each coordinate is accepted as any Number and widened to Long, so values that arrive as
        // Int still decode.
        129 -> (read(buffer) as List<*>).let { TilePoint((it[0] as Number).toLong(), (it[1] as Number).toLong()) }
        else -> throw IllegalArgumentException("Message corrupted, type $type")
    }

    private fun size(buffer: ByteBuffer) = when (val first = buffer.get().toInt() and 0xFF) {
        254 -> buffer.short.toInt() and 0xFFFF
        255 -> buffer.int
        else -> first
    }

    private fun bytes(buffer: ByteBuffer) = ByteArray(size(buffer)).also { buffer.get(it) }

    companion object {
        val INSTANCE = PigeonCodec()
    }
}

data class TilePoint(val x: Long, val y: Long)
