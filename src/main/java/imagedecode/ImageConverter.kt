/*
 * Configured by chained setters and run with convert on the IO dispatcher; the decoder defaults to
 * a new GlideFileDecoder and the directory to the app's cache directory.
 */
package imagedecode

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Converts one picture file (e.g. HEIC) into [OutputFormat] in a directory: the source is decoded
 * by the decoder and written as `<directory>/<source name>.<format extension>`. [convert] returns
 * the written path under [IMAGE_PATH]; a source that can't be decoded or written throws.
 */
class ImageConverter private constructor(private val context: Context) {
    enum class OutputFormat(val compressFormat: Bitmap.CompressFormat, val extension: String) {
        JpegFormat(Bitmap.CompressFormat.JPEG, "jpg")
    }

    private var path: String? = null
    private var decoder: GlideFileDecoder? = null
    private var format = OutputFormat.JpegFormat
    private var directory: File? = null

    fun fromPath(path: String) = apply { this.path = path }

    fun setDecoder(decoder: GlideFileDecoder) = apply { this.decoder = decoder }

    fun setFormat(format: OutputFormat) = apply { this.format = format }

    fun fromDirectory(directory: File) = apply { this.directory = directory }

    suspend fun convert(): Map<String, Any?> = withContext(Dispatchers.IO) {
        val source = File(requireNotNull(path) { "no source path" })
        val bitmap = (decoder ?: GlideFileDecoder(context)).decode(source)
        val dir = directory ?: context.cacheDir
        dir.mkdirs()
        // Only the extension changes: IMG_1.heic becomes IMG_1.jpg, and an existing file of that
        // name is overwritten.
        val out = File(dir, "${source.nameWithoutExtension}.${format.extension}")
        // Quality 90 is on a 0 to 100 scale; compress returns false when it can't write, which
        // check turns into an IllegalStateException.
        val written = out.outputStream().use { bitmap.compress(format.compressFormat, QUALITY, it) }
        check(written) { "could not write $out" }
        mapOf(IMAGE_PATH to out.absolutePath)
    }

    companion object {
        const val IMAGE_PATH = "path_to_converted_heic"
        private const val QUALITY = 90

        /**
         * Keeping the application context means the converter never holds on to an activity that
         * may be destroyed.
         */
        fun create(context: Context) = ImageConverter(context.applicationContext)
    }
}
