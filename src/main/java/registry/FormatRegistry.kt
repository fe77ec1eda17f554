package registry

import android.graphics.Bitmap
import formats.FormatHandler

/** Handlers by format number. 2 (HEIC) has no encoder on the platform. */
object FormatRegistry {
    /**
     * Format 2 is absent, so looking it up yields null.
     */
    val handlers = mapOf(
        0 to FormatHandler(Bitmap.CompressFormat.JPEG),
        1 to FormatHandler(Bitmap.CompressFormat.PNG),
        3 to FormatHandler(@Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP),
    )
}
