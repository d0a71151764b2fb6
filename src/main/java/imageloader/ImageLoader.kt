/*
 * Requests are built with RequestBuilders.start and passed to load. load shows the placeholder and
 * records the request as the view's latest in a weak map. Decoding runs on IO, and the main thread
 * then sets the bitmap only if that request is still the view's latest, compared by identity.
 * decode samples the file down, then rotates it by its EXIF orientation.
 */
package imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.WeakHashMap

/**
 * Shows a picture file in an ImageView: the placeholder at once, then the file decoded on a worker
 * thread and turned upright. When a view gets a newer request before the file is decoded, the older
 * result is dropped.
 */
object ImageLoader {
    class Request(val context: Context, val view: ImageView, val path: String?, val placeholder: Int, val maxSide: Int)

    class Builder(private val context: Context, private val view: ImageView) {
        private var path: String? = null
        private var placeholder = 0
        private var maxSide = 0

        fun path(path: String?) = apply { this.path = path }

        fun placeholder(resId: Int) = apply { placeholder = resId }

        /** Samples the picture down to about the screen's longer side. */
        fun options() = apply {
            val metrics = context.resources.displayMetrics
            maxSide = maxOf(metrics.widthPixels, metrics.heightPixels)
        }

        fun build() = Request(context, view, path, placeholder, maxSide)
    }

    object RequestBuilders {
        fun start(context: Context, view: ImageView) = Builder(context, view)
    }

    /**
     * Weak keys let views that nothing else references drop out of the map.
     */
    private val latest = WeakHashMap<ImageView, Request>()

    fun load(request: Request) {
        val view = request.view
        if (request.placeholder != 0) view.setImageResource(request.placeholder)
        latest[view] = request
        // A null path still counts as the latest request, so a pending earlier decode is dropped
        // and the placeholder stays.
        val path = request.path ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // A missing or undecodable file gives null, leaving the placeholder in place.
            val bitmap = runCatching { decode(File(path), request.maxSide) }.getOrNull()
            withContext(Dispatchers.Main) {
                if (bitmap != null && latest[view] === request) view.setImageBitmap(bitmap)
            }
        }
    }

    private fun decode(file: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Halves while the longer side stays at least maxSide: 8000 by 6000 with maxSide 2400
        // gives sample 2, a 4000 by 3000 bitmap; maxSide 0 keeps sample 1.
        while (maxSide > 0 && maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = file.inputStream().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        val orientation = runCatching {
            file.inputStream().use { ExifInterface(it) }.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        // Rotating by 90 or 270 swaps width and height; filtering smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
