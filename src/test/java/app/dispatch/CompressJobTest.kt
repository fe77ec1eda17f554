/*
 * Checks that a compress job run through DispatchRunnable kind 10 does four things. It turns a
 * 40x20 red JPEG into a 20x10 image in several output formats, it honours EXIF rotation, and it
 * copies EXIF on request. It replies null for an unsupported format code or for bytes that can't
 * be decoded. Each call collects the job's replies and expects exactly one.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import compress.CompressJob
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompressJobTest {
    private val image = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Builds a compressWithList call from fixed numeric arguments plus the given data, format code
     * and flags, then runs it synchronously on this thread. single() fails the test if the job
     * replies zero times or more than once.
     */
    private fun compress(data: ByteArray, format: Int, autoRotate: Boolean = false, keepExif: Boolean = false): ByteArray? {
        val replies = ArrayList<Any?>()
        val call = MethodCall("compressWithList", listOf(data, 20, 5, 80, 0, autoRotate, format, keepExif, 1))
        DispatchRunnable(10, CompressJob(call) { replies += it }, RuntimeEnvironment.getApplication()).run()
        return replies.single() as ByteArray?
    }

    /**
     * Decodes the output to its width and height; a null reply throws here, so tests that expect
     * null use assertNull instead.
     */
    private fun size(bytes: ByteArray?) = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size).let { it.width to it.height }

    @Test
    fun compressesToEachFormat() {
        // Format codes 0, 1 and 3 must each decode back to 20x10; code 2 is tested below as
        // unsupported.
        for (format in listOf(0, 1, 3)) {
            assertEquals(20 to 10, size(compress(image, format)))
        }
    }

    @Test
    fun exifRotationSwapsBoundsAndIsKept() {
        val file = File.createTempFile("image", ".jpg").apply { writeBytes(image) }
        // The orientation tag is saved into the file itself, so the job can only learn of it from
        // the input bytes.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val output = compress(file.readBytes(), 0, autoRotate = true, keepExif = true)
        // With autoRotate and orientation 6, the output comes out 20x40, with the input's 40x20
        // bounds swapped.
        assertEquals(20 to 40, size(output))
        assertEquals(6, ExifInterface(ByteArrayInputStream(output)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // Without keepExif the output has no orientation tag, so the default 0 is read back.
        assertEquals(0, ExifInterface(ByteArrayInputStream(compress(file.readBytes(), 0))).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun unsupportedFormatOrDataRepliesNull() {
        assertNull(compress(image, 2))
        assertEquals("No support format.", ShadowLog.getLogs().last().msg)
        assertNull(compress(byteArrayOf(1, 2, 3), 0))
    }
}
