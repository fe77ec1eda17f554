/*
 * Recompresses an image into one format: compress decodes with a sample size, downscales and
 * rotates through one matrix, then re-encodes. For JPEG it can also splice the source's EXIF APP1
 * segment, which exifSegment finds, right after the new SOI marker.
 */
package formats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class FormatHandler(private val format: Bitmap.CompressFormat) {
    /**
     * Decodes with the sample size, scales down so that the image just covers minWidth x minHeight,
     * rotates and encodes. With keepExif on JPEG the source's EXIF segment follows the output's SOI.
     */
    fun compress(
        context: Context,
        data: ByteArray,
        output: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        rotate: Int,
        keepExif: Boolean,
        sampleSize: Int,
    ) {
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val source = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            ?: throw IllegalArgumentException("Data is not an image.")
        // The smaller ratio wins, so one side lands on its minimum and the other stays above it;
        // for example, 4000x3000 toward 1000x1000 gives min(4, 3) = 3, or about 1333x1000.
        val scale = minOf(source.width.toFloat() / minWidth, source.height.toFloat() / minHeight)
        val matrix = Matrix()
        // Only shrinks: when either side is already at or below its minimum, scale is at most 1
        // and the size is kept.
        if (scale > 1) {
            matrix.setScale(1 / scale, 1 / scale)
        }
        matrix.postRotate(rotate.toFloat())
        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val encoded = ByteArrayOutputStream()
        bitmap.compress(format, quality, encoded)
        val bytes = encoded.toByteArray()
        val exif = if (keepExif && format == Bitmap.CompressFormat.JPEG) exifSegment(data) else null
        if (exif == null) {
            output.write(bytes)
        } else {
            // The two-byte SOI marker goes first so that the copied EXIF segment follows it
            // directly, and the rest of the encoding comes after.
            output.write(bytes, 0, 2)
            output.write(exif)
            output.write(bytes, 2, bytes.size - 2)
        }
    }

    /** The APP1 segment holding EXIF in a JPEG, or null. */
    private fun exifSegment(jpeg: ByteArray): ByteArray? {
        var at = 2
        while (at + 4 <= jpeg.size && jpeg[at] == 0xFF.toByte()) {
            // The big-endian length counts its own two bytes but not the two-byte marker, hence
            // the step of 2 + length.
            val length = (jpeg[at + 2].toInt() and 0xFF shl 8) or (jpeg[at + 3].toInt() and 0xFF)
            if (jpeg[at + 1] == 0xE1.toByte() && String(jpeg, at + 4, minOf(4, jpeg.size - at - 4)) == "Exif") {
                return jpeg.copyOfRange(at, minOf(at + 2 + length, jpeg.size))
            }
            at += 2 + length
        }
        return null
    }
}
