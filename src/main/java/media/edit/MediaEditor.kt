/*
 * Trims and compresses videos and reads their metadata, reporting trim and compression progress as
 * flows of EditResult. editMedia turns a MediaItem's start and end fractions of its duration into
 * millisecond bounds and hands them to startTrim. startTrim copies the chosen audio and video
 * samples, without re-encoding, from a MediaExtractor into an MP4 MediaMuxer in the edited-videos
 * folder. compressVideo turns VideoCompressor's listener callbacks into a callback flow that stays
 * open until a final callback closes it, and then releaseResources cancels the compressor.
 * readVideoInfo fills a VideoInfo with size, duration, bitrate, dimensions and a list of
 * resolution choices.
 */
package media.edit

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.text.format.Formatter
import android.util.ArrayMap
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onClosed
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import model.MediaItem
import model.VideoInfo
import resources.Strings
import result.EditResult
import util.randomName

/**
 * Keeps no fields; each call creates and releases its own extractor, muxer or retriever, and
 * compressor state lives in VideoCompressor.
 */
class MediaEditor {

    /**
     * Splits milliseconds into whole hours, minutes and seconds, with hours wrapping at 24 and
     * left out when zero: 3,725,000 ms gives 1:02:05, while 65,000 ms gives 1:05.
     */
    private fun formatDuration(ms: Long): String {
        val totalSeconds = ms / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600 % 24
        return if (hours == 0L) {
            String.format("%d:%02d", minutes, seconds)
        } else {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        }
    }

    /**
     * startTime and endTime are in milliseconds and are multiplied by 1000 to match the
     * extractor's microsecond sample times; an endTime of 0 or less sets no end bound. As a cold
     * flow, nothing is opened until it is collected.
     */
    private fun startTrim(
        mediaId: Int,
        srcPath: String,
        dstPath: String,
        startTime: Long,
        endTime: Long,
        useAudio: Boolean,
        useVideo: Boolean
    ): Flow<EditResult> = flow {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(srcPath)
            val trackCount = extractor.trackCount
            muxer = MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Maps extractor track indexes to muxer track indexes; only selected tracks are added,
            // and the extractor returns samples only from selected tracks.
            val indexMap = ArrayMap<Int, Int>(trackCount)
            // Ends up as the largest KEY_MAX_INPUT_SIZE among the selected tracks, or 8192 bytes
            // if none of them declares one.
            var bufferSize = -1
            for (i in 0 until trackCount) {
                val format = extractor.getTrackFormat(i)
                // A track without a MIME type is neither selected nor added to the muxer.
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                var selectTrack = false
                if (mime.startsWith("audio/") && useAudio) {
                    selectTrack = true
                } else if (mime.startsWith("video/") && useVideo) {
                    selectTrack = true
                }
                if (selectTrack) {
                    extractor.selectTrack(i)
                    val dstIndex = muxer.addTrack(format)
                    indexMap[i] = dstIndex
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                        if (newSize > bufferSize) bufferSize = newSize
                    }
                }
            }
            if (bufferSize < 0) bufferSize = 8192
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(srcPath)
            // The source rotation is passed on so the output plays upright; the muxer only takes
            // an orientation hint before start(), which is why this comes first.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt()?.also {
                if (it >= 0) muxer.setOrientationHint(it)
            }
            retriever.release()

            if (startTime > 0) {
                // Seeking to the closest sync sample means the copy begins on a key frame near
                // startTime, not exactly at it.
                extractor.seekTo(startTime * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            }

            val buffer = ByteBuffer.allocate(bufferSize)
            val bufferInfo = MediaCodec.BufferInfo()
            emit(EditResult.Progress(mediaId, 0f))
            try {
                muxer.start()
                // Each pass reads one sample, stops at the end of the data or once past endTime,
                // writes the sample to its mapped muxer track and advances.
                while (true) {
                    bufferInfo.offset = 0
                    bufferInfo.size = extractor.readSampleData(buffer, 0)
                    if (bufferInfo.size < 0) {
                        bufferInfo.size = 0
                        break
                    }
                    bufferInfo.presentationTimeUs = extractor.sampleTime
                    if (endTime > 0 && bufferInfo.presentationTimeUs > endTime * 1000) {
                        break
                    }
                    if (startTime > -1L && endTime > -1L) {
                        // Percentage of the trimmed span, using Long division before toFloat: with
                        // a start of 2000 ms, an end of 12000 ms and a sample at 7,000,000 µs,
                        // this gives 100 * 5,000,000 / 10,000,000 = 50.
                        emit(EditResult.Progress(mediaId, (100 * (extractor.sampleTime - startTime * 1000) / (endTime * 1000 - startTime * 1000)).toFloat()))
                    }
                    bufferInfo.flags = extractor.sampleFlags
                    val trackIndex = extractor.sampleTrackIndex
                    muxer.writeSampleData(indexMap[trackIndex]!!, buffer, bufferInfo)
                    extractor.advance()
                }
                // stop() finishes the MP4, so Success is only emitted once the output is complete.
                muxer.stop()
                emit(EditResult.Success(mediaId, dstPath))
            } finally {
                muxer.release()
            }
        } finally {
            // Also reached when a track or the rotation fails before the copy starts; releasing
            // the muxer a second time does nothing.
            muxer?.release()
            extractor.release()
        }
    }.catch { e ->
        // Only the trim's own failures get here, not the collector's, so nothing is emitted after
        // a failed or finished collection.
        if (e !is Exception) throw e
        emit(EditResult.Finished(mediaId, false))
    }

    /**
     * Builds Movies/<app name>/EditedVideo under public external storage, creating each level that
     * does not exist yet.
     */
    private fun getEditedDirectory(context: Context): String {
        val rootDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            context.applicationContext.getString(Strings.appName)
        )
        if (!rootDir.exists()) rootDir.mkdir()
        val file = File(rootDir, "EditedVideo")
        if (!file.exists()) file.mkdir()
        return file.absolutePath
    }

    /**
     * The path string is parsed as a Uri and compressed alone. Each callback sends through
     * trySendBlocking and cancels this flow's scope if the channel is already closed. onSuccess,
     * onFailure and onCancelled also close the channel, which ends awaitClose.
     */
    fun compressVideo(context: Context, path: String, width: Int, height: Int, targetSize: Int): Flow<EditResult> = callbackFlow {
        val paths = mutableListOf<Uri>()
        paths.add(Uri.parse(path))
        val listener = object : CompressionListener {

            override fun onCancelled(id: Int) {
                // A cancelled job is reported as Finished with true, while a failed one is
                // reported as Finished with false.
                trySendBlocking(EditResult.Finished(id, true)).onClosed {
                    cancel(CancellationException("Cancelled -> ", it))
                }
                channel.close()
            }

            override fun onProgress(id: Int, progress: Float) {
                trySendBlocking(EditResult.Progress(id, progress)).onClosed {
                    cancel(CancellationException("Process -> ", it))
                }
            }

            override fun onStart(id: Int) {
                trySendBlocking(EditResult.Start(id)).onClosed {
                    cancel(CancellationException("Start -> ", it))
                }
            }

            override fun onSuccess(id: Int, size: Long, path: String) {
                trySendBlocking(EditResult.Success(id, path)).onClosed {
                    cancel(CancellationException("Success -> ", it))
                }
                channel.close()
            }

            override fun onFailure(id: Int, failureMessage: String) {
                trySendBlocking(EditResult.Finished(id, false)).onClosed {
                    cancel(CancellationException("Failed -> ", it))
                }
                channel.close()
            }
        }
        // The longer side gets the target size; both sides are rounded up to even values
        val scaledWidth = if (width > height) targetSize else targetSize * width / height
        // A portrait 1080x1920 source with target 720 gives height 720 and width 720 * 1080 / 1920
        // = 405, which becomes 406; a square source gives targetSize for both sides.
        val scaledHeight = if (height > width) targetSize else height * targetSize / width
        // Example: 1920x1080 with target 720 gives scaledWidth = 720 and scaledHeight =
        // 1080 * 720 / 1920 = 405, which is rounded up to 406.
        var evenWidth = scaledWidth
        var evenHeight = scaledHeight
        if (evenWidth % 2 != 0) {
            evenWidth++
        }
        if (evenHeight % 2 != 0) {
            evenHeight++
        }
        val configuration = Configuration(
            isMinBitrateCheckEnabled = false,
            videoHeight = evenHeight.toDouble(),
            videoWidth = evenWidth.toDouble()
        )
        // Compression runs through the library, and its results reach this flow only through the
        // listener above.
        VideoCompressor.start(
            context,
            paths,
            true,
            Environment.DIRECTORY_MOVIES,
            listener,
            configuration
        )
        // Stays suspended until a final callback closes the channel or the collector cancels; in
        // both cases the compressor is cancelled.
        awaitClose { releaseResources() }
    }

    /**
     * videoInfo must be set. For example, a 60,000 ms clip with fractions 0.25 and 0.75 is trimmed
     * from 15,000 to 45,000 ms into a randomly named MP4. Video is always kept, while audio
     * depends on includeAudio.
     */
    fun editMedia(media: MediaItem, includeAudio: Boolean, context: Context): Flow<EditResult> {
        return startTrim(
            media.id,
            media.path,
            "${getEditedDirectory(context)}/${randomName()}.mp4",
            (media.videoInfo!!.startFraction * media.videoInfo!!.duration).toLong(),
            (media.videoInfo!!.endFraction * media.videoInfo!!.duration).toLong(),
            includeAudio,
            true
        )
    }

    /**
     * Always returns a VideoInfo: a missing file leaves it untouched, and a read or number-parsing
     * failure returns it with only the fields set before the failure.
     */
    fun readVideoInfo(context: Context, path: String): VideoInfo {
        val videoInfo = VideoInfo()
        val mediaMetadataRetriever = MediaMetadataRetriever()
        return try {
            val file = File(path)
            if (file.exists()) {
                val length = file.length()
                videoInfo.size = length
                videoInfo.sizeText = Formatter.formatFileSize(context, length)
                mediaMetadataRetriever.setDataSource(file.absolutePath)

                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.let {
                        videoInfo.duration = it.toLong()
                        videoInfo.durationText = formatDuration(videoInfo.duration)
                    }

                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                    ?.let {
                        videoInfo.bitrate = it.toInt()
                    }
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.let {
                        videoInfo.width = it.toInt()
                    }
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.let {
                        videoInfo.height = it.toInt()
                    }
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.let {
                        videoInfo.rotation = it.toInt()
                    }
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                    ?.let {
                        videoInfo.frameCount = it.toInt()
                    }
                // Lists each standard step below the shorter side and then the shorter side
                // itself, with originalIndex pointing at that last entry. For example, 1920x1080
                // gives [360, 480, 720, 1080], an originalIndex of 3 and an optionCount of 4.
                val shortSide = videoInfo.width.coerceAtMost(videoInfo.height)
                videoInfo.resolutions.clear()
                if (shortSide > 360) {
                    videoInfo.resolutions.add(360)
                }
                if (shortSide > 480) {
                    videoInfo.resolutions.add(480)
                }
                if (shortSide > 720) {
                    videoInfo.resolutions.add(720)
                }
                if (shortSide > 1080) {
                    videoInfo.resolutions.add(1080)
                }
                videoInfo.originalIndex = videoInfo.resolutions.size
                videoInfo.resolutions.add(shortSide)
                videoInfo.optionCount = videoInfo.resolutions.size
            }
            videoInfo
        } catch (e: Exception) {
            e.printStackTrace()
            videoInfo
        } finally {
            // Released on every path, including an unreadable file or an odd number.
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Cancels any running compression; compressVideo calls this when its flow closes, and it can
     * also be called directly.
     */
    fun releaseResources() {
        VideoCompressor.cancel()
    }
}
