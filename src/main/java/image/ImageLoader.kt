/*
 * Decodes images by URI on a shared IO scope and delivers them to views on the main thread. load
 * marks the view with the request's url as its tag, clears it, and sets the bitmap only if the tag
 * still matches, so recycled views do not show stale images. loadBitmap does the decoding and can
 * also be called on its own from a coroutine.
 */
package image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads images by URI (file:// or content://) into image views, or as bitmaps, off the main thread. */
object ImageLoader {
    /**
     * The supervisor job keeps one failed load from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    class Request private constructor(
        val context: Context,
        val view: ImageView,
        val url: String?,
        /** Size in pixels the image is sampled down towards; 0 keeps it whole. */
        val size: Int,
        val fit: Boolean,
    ) {
        class Builder internal constructor(private val context: Context, private val view: ImageView) {
            private var url: String? = null
            private var size = 0
            private var fit = false

            fun url(url: String) = apply { this.url = url }
            fun size(size: Int) = apply { this.size = size }
            /** Scales the image to fit the view, keeping its proportions. */
            fun fit() = apply { fit = true }
            fun build() = Request(context, view, url, size, fit)
        }

        companion object {
            fun forView(context: Context, view: ImageView) = Builder(context, view)
            fun forBitmap(context: Context, view: ImageView) = Builder(context, view)
        }
    }

    /** Shows the image in the request's view once decoded, unless the view was given another url meanwhile. */
    fun load(request: Request) {
        val view = request.view
        view.tag = request.url
        // Clearing first stops the view from showing an earlier image while this one decodes; a
        // null url leaves it empty.
        view.setImageDrawable(null)
        if (request.fit) view.scaleType = ImageView.ScaleType.FIT_CENTER
        scope.launch {
            val bitmap = loadBitmap(request)
            withContext(Dispatchers.Main) {
                if (view.tag == request.url) view.setImageBitmap(bitmap)
            }
        }
    }

    /** The decoded image, or null when the url is missing or cannot be read. */
    suspend fun loadBitmap(request: Request): Bitmap? = withContext(Dispatchers.IO) {
        val uri = Uri.parse(request.url ?: return@withContext null)
        val resolver = request.context.contentResolver
        try {
            var sample = 1
            if (request.size > 0) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                // Keeps halving while the shorter side stays at least size: 4000 by 3000 with size
                // 200 gives sample 8, decoding 500 by 375. If the bounds can't be read they stay
                // -1 and sample stays 1.
                while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= request.size) sample *= 2
            }
            // A second stream is opened because the bounds pass consumed the first; a null stream
            // or a failed decode gives null.
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        } catch (e: Exception) {
            null
        }
    }
}
