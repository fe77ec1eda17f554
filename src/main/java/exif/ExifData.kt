/*
 * Reads the EXIF orientation from a stream; 6, 3 and 8 map to 90, 180 and 270, and anything else,
 * or no tag, gives 0.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

class ExifData(input: InputStream) {
    private val exif = ExifInterface(input)

    fun rotationDegrees() = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
        6 -> 90
        3 -> 180
        8 -> 270
        else -> 0
    }
}
