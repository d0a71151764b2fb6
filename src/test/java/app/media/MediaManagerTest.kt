package app.media

import model.Album
import model.AlbumLoadResult
import model.MediaItem
import model.VideoInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaManagerTest {
    private fun item(id: Int) = MediaItem(1, id, id.toLong(), "/m/$id.jpg", false, false, 0, 0, null, null, 10, 10, 100L)

    @Test
    fun selectionKeepsItsOrderAndAddWithStatusFlipsIt() {
        MediaManager.reset()
        MediaManager.addMedia(item(5))
        MediaManager.addMedia(item(3))
        assertEquals(listOf(5, 3), MediaManager.getMediaFlow().value)
        MediaManager.addMedia(item(5))
        assertEquals(listOf(3), MediaManager.getMediaFlow().value)
        MediaManager.addMedia(item(3), false)
        assertTrue(MediaManager.hasMedia(3))
        MediaManager.updateMediaPath(3, "/edited/3.mp4", VideoInfo())
        assertEquals("/edited/3.mp4", MediaManager.getAllMedia().single().path)
        assertTrue(MediaManager.getMedia(3)!!.isEdited)
    }

    @Test
    fun reloadKeepsTheChosenAlbumElseSelectsAllMedia() {
        MediaManager.reset()
        fun load(): AlbumLoadResult {
            val all = Album(0, "All", item(1), true).apply { addItem(item(1)); addItem(item(2)) }
            val bucket = Album(7, "Bucket", item(2)).apply { addItem(item(2)) }
            return AlbumLoadResult(arrayListOf(bucket, all), arrayListOf(), arrayListOf(), null, all, null, null)
        }
        val first = load()
        MediaManager.getManager().setMediaList(first)
        assertEquals(listOf(false, true), first.albums.map { it.isSelected })
        MediaManager.restoreSources(first.albums[0])
        assertEquals(2, MediaManager.getMedia(2)!!.id)
        val second = load()
        MediaManager.getManager().setMediaList(second)
        assertEquals(listOf(true, false), second.albums.map { it.isSelected })
        assertFalse(MediaManager.hasMedia(2))
    }
}
