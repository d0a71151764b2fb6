package media.edit

import android.media.MediaMetadataRetriever
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaEditorTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun videoOf(width: Int, height: Int): String {
        val file = folder.newFile("v${width}x$height.mp4").apply { writeBytes(ByteArray(2048)) }
        val source = DataSource.toDataSource(file.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "1950")
        return file.absolutePath
    }

    @Test
    fun qualityOptionsEndWithTheOriginalShortSide() {
        val info = MediaEditor().readVideoInfo(RuntimeEnvironment.getApplication(), videoOf(1920, 1080))
        assertEquals(listOf(360, 480, 720, 1080), info.resolutions)
        assertEquals(3, info.originalIndex)
        assertEquals(4, info.optionCount)
        assertEquals(2048L, info.size)
        assertEquals("1:05", info.durationText)
        assertEquals(1950, info.frameCount)

        val small = MediaEditor().readVideoInfo(RuntimeEnvironment.getApplication(), videoOf(640, 360))
        assertEquals(listOf(360), small.resolutions)
        assertEquals(0, small.originalIndex)
        assertEquals(1, small.optionCount)
    }
}
