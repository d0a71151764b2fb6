// Stand-in for LightCompressor's VideoCompressor (LightCompressor is served by no registry here).
// It does not re-encode: each video is copied sample by sample (MediaExtractor -> MediaMuxer) into
// a new MP4 under the public folder `saveAt` (the app's cache when that is null or not writable),
// on a background thread, with start, progress, success, failure and cancel reported to the
// listener; a file in the public folder is added to the media store, as on a device. The
// configuration's target size is not applied.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.content.ContentValues
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

object VideoCompressor {
    @Volatile
    private var cancelled = false

    /**
     * isStreamable is ignored here, while LightCompressor uses it to prepare the output for
     * streaming. Each start also clears a cancel() made before it.
     */
    fun start(
        context: Context,
        uris: List<Uri>,
        isStreamable: Boolean,
        saveAt: String?,
        listener: CompressionListener,
        configureWith: Configuration
    ) {
        cancelled = false
        val appContext = context.applicationContext
        thread(name = "VideoCompressor") {
            // The public folder when it can be written (not under scoped storage), else the cache.
            val dir = saveAt?.let { Environment.getExternalStoragePublicDirectory(it) }
                ?.takeIf { (it.isDirectory || it.mkdirs()) && it.canWrite() } ?: appContext.cacheDir
            uris.forEachIndexed { index, uri ->
                listener.onStart(index)
                val out = File(dir, "VID_${System.currentTimeMillis()}_$index.mp4")
                try {
                    copy(appContext, uri, out) { listener.onProgress(index, it) }
                    if (cancelled) {
                        out.delete()
                        listener.onCancelled(index)
                    } else {
                        if (dir != appContext.cacheDir) appContext.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            ContentValues().apply { put(MediaStore.MediaColumns.DATA, out.absolutePath) })
                        listener.onSuccess(index, out.length(), out.absolutePath)
                    }
                } catch (e: Exception) {
                    out.delete()
                    listener.onFailure(index, e.message ?: e.toString())
                }
            }
        }
    }

    fun cancel() {
        cancelled = true
    }

    private fun copy(context: Context, uri: Uri, out: File, progress: (Float) -> Unit) {
        val extractor = MediaExtractor()
        if (uri.scheme == null || uri.scheme == "file") extractor.setDataSource(uri.path!!)
        else extractor.setDataSource(context, uri, null)
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val tracks = HashMap<Int, Int>()
            var durationUs = 0L
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                extractor.selectTrack(i)
                tracks[i] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                }
            }
            val buffer = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            muxer.start()
            while (!cancelled) {
                info.offset = 0
                info.size = extractor.readSampleData(buffer, 0)
                if (info.size < 0) break
                info.presentationTimeUs = extractor.sampleTime
                info.flags = extractor.sampleFlags
                muxer.writeSampleData(tracks[extractor.sampleTrackIndex]!!, buffer, info)
                if (durationUs > 0) progress(100f * info.presentationTimeUs / durationUs)
                extractor.advance()
            }
            muxer.stop()
        } finally {
            muxer.release()
            extractor.release()
        }
    }
}
