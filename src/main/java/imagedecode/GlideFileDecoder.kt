package imagedecode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException

/** Decodes a picture file into a software bitmap: ImageDecoder on API 28+ (reads HEIF), else BitmapFactory. */
class GlideFileDecoder(private val context: Context) {
    fun decode(file: File): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, Uri.fromFile(file))
            return ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        return BitmapFactory.decodeFile(file.path) ?: throw IOException("cannot decode $file")
    }
}
