/*
 * Turns a picture file into a bitmap, or fails with an exception.
 */
package imagedecode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

/**
 * Decodes a picture file into a bitmap with the platform's codecs (BitmapFactory reads HEIF from
 * API 28). Made for a context, as the converter's callers give it one; the file is read directly.
 */
class GlideFileDecoder(context: Context) {
    /**
     * decodeFile returns null for a missing or unreadable file, so callers get an IOException
     * instead of a null bitmap.
     */
    fun decode(file: File): Bitmap =
        BitmapFactory.decodeFile(file.path) ?: throw IOException("cannot decode $file")
}
