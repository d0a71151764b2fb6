package app.photoedit

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.android.providers.media.MediaProvider
import org.cyvoza.mediamanager.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoEditFragmentTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply {
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
    }

    private fun photo(): String {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera/p.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })
        return file.path
    }

    private fun open(path: String, maxCount: Int): Any? {
        val fragment = PhotoEditFragment.Companion.newInstanceFromFile(path, 1, 1, "rectangle", maxCount, false, false)
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    @Test
    fun aFixedRatioOpensTheCropperAtOnceOnlyForASinglePick() {
        val path = photo()
        assertTrue(open(path, 3) is PhotoEditFragment)
        assertTrue(open(path, 1) is PhotoCropFragment)
    }
}
