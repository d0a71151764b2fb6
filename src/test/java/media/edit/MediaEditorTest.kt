/*
 * Tests MediaEditor against Robolectric's media shadows. videoOf writes a 2048-byte file and
 * registers duration, size and frame-count metadata for its path. readVideoInfo turns that
 * metadata into quality options and display fields. editMedia is checked by taking only the first
 * value of its flow.
 */
package media.edit

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Environment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import model.MediaItem
import model.VideoInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import result.EditResult

@RunWith(RobolectricTestRunner::class)
class MediaEditorTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun videoOf(width: Int, height: Int): String {
        // 2048 zero bytes, which is the size readVideoInfo reports.
        val file = folder.newFile("v${width}x$height.mp4").apply { writeBytes(ByteArray(2048)) }
        val source = DataSource.toDataSource(file.absolutePath)
        // Metadata for this path: 65000 ms duration, the given width and height, and 1950 frames.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "1950")
        return file.absolutePath
    }

    @Test
    fun qualityOptionsEndWithTheOriginalShortSide() {
        val info = MediaEditor().readVideoInfo(RuntimeEnvironment.getApplication(), videoOf(1920, 1080))
        // For 1920x1080 the short side is 1080, so the options run up to 1080 and the original is
        // at index 3 of 4; 65000 ms reads as "1:05".
        assertEquals(listOf(360, 480, 720, 1080), info.resolutions)
        assertEquals(3, info.originalIndex)
        assertEquals(4, info.optionCount)
        assertEquals(2048L, info.size)
        assertEquals("1:05", info.durationText)
        assertEquals(1950, info.frameCount)

        // For 640x360 the short side is 360, so 360 is the only option and it is the original.
        val small = MediaEditor().readVideoInfo(RuntimeEnvironment.getApplication(), videoOf(640, 360))
        assertEquals(listOf(360), small.resolutions)
        assertEquals(0, small.originalIndex)
        assertEquals(1, small.optionCount)
    }

    @Test
    fun aTrimWhoseCollectorStopsAtTheFirstValueEndsQuietly() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs()
        val path = videoOf(320, 240)
        // Registers one AVC video track for the extractor at this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(2048))
        val info = VideoInfo().apply { duration = 65000 }
        // The 7 passed here is the number the first Progress value carries.
        val media = MediaItem(0, 7, 0L, path, true, false, 0, 65, videoInfo = info, width = 320, height = 240, size = 2048L)
        // first() takes one value and cancels the rest of the flow; the test passes only if that
        // cancellation raises nothing.
        val first = runBlocking { MediaEditor().editMedia(media, true, RuntimeEnvironment.getApplication()).first() }
        // The first value is progress 0 for item 7.
        assertEquals(EditResult.Progress(7, 0f), first)
    }
}
