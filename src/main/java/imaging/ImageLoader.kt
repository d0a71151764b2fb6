/*
 * Decodes a photo file at a reduced size and wraps it as a drawable. A Request is built through
 * Builder.from(context).load(file).build(). decodeDrawable then reads the file twice: first for
 * its dimensions only, then for pixels at the power-of-two sample size that brings the longer side
 * to at most MAX_SIDE.
 */
package imaging

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File

/** Decodes a photo file into a drawable for the editors. */
object ImageLoader {
    /** Longest side, in pixels, a decoded photo is sampled down to. */
    private const val MAX_SIDE = 2048

    class Request internal constructor(val context: Context, val file: File)

    class Builder private constructor(private val context: Context) {
        private var file: File? = null

        fun load(file: File) = apply { this.file = file }

        /**
         * Throws IllegalArgumentException when load was never called.
         */
        fun build() = Request(context, requireNotNull(file) { "No file to load" })

        companion object {
            // Only the application context is kept, so a request does not hold on to an activity.
            fun from(context: Context) = Builder(context.applicationContext)
        }
    }

    /** The photo, halved until its longer side fits MAX_SIDE; null when it cannot be decoded. */
    fun decodeDrawable(request: Request): Drawable? {
        val file = request.file
        if (!file.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        // A file the decoder cannot read leaves the bounds at zero or below, and null is returned
        // before the second read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // For example, a 5000x3000 photo: 5000 > 2048 gives sample 2, 2500 > 2048 gives 4, and
        // 1250 fits, so the bitmap is decoded at about 1250x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = file.inputStream().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        return BitmapDrawable(request.context.resources, bitmap)
    }
}
