package org.cyvoza.mediamanager

import android.Manifest
import androidx.recyclerview.widget.RecyclerView
import app.converter.MediaGridAdapter
import app.media.model.CameraSource
import model.MediaItemCopy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.MediaSeed
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentActivityTest {
    @Test
    fun pickModeListsTheSeededPicturesNewestFirstAfterTheCameraTile() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA)
        MediaSeed.register()
        MediaSeed.seed(app)
        val activity = Robolectric.buildActivity(AttachmentActivity::class.java, MediaSeed.pickIntent(app, "image", 3)).setup().get()
        MediaSeed.settle()

        val grid = activity.findViewById<RecyclerView>(R.id.media_recycler_view)
        val items = (grid.adapter as MediaGridAdapter).currentList
        assertTrue(items.first() is CameraSource)
        assertEquals(listOf("photo.heic", "wave.gif", "shot.png", "IMG_0002.jpg", "IMG_0001.jpg"),
            items.filterIsInstance<MediaItemCopy>().map { File(it.path).name })
        assertEquals(items.size, grid.childCount)
    }
}
