package app.photoedit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCropFragmentTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun source(name: String, format: Bitmap.CompressFormat): String {
        val file = File(activity.cacheDir, name)
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file.path
    }

    /** Opens the cropper on [path], presses done and returns the posted result path. */
    private fun crop(path: String, ratioW: Int, ratioH: Int, shape: String): String {
        var result: String? = null
        activity.supportFragmentManager.setFragmentResultListener("PHOTO_CROPPER_REQUEST_KEY", activity) { _, bundle ->
            assertEquals(7, bundle.getInt("MEDIA_ID"))
            result = bundle.getString("PHOTO_CROPPER_RESULT")
        }
        val fragment = PhotoCropFragment.FACTORY.newInstance(7, path, ratioW, ratioH, shape)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        fragment.requireView().findViewById<android.view.View>(org.cyvoza.mediamanager.R.id.done_button).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun fixedRatioCropKeepsPngAndCircleClearsTheCorners() {
        val out = crop(source("a.png", Bitmap.CompressFormat.PNG), 1, 1, "circle")
        val options = BitmapFactory.Options()
        val bitmap = File(out).inputStream().use { BitmapFactory.decodeStream(it, null, options)!! }
        assertEquals("image/png", options.outMimeType)
        assertEquals(100 to 100, bitmap.width to bitmap.height)
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)))
        assertEquals(Color.RED, bitmap.getPixel(50, 50))
    }

    @Test
    fun freeStyleCropOfAJpegWritesTheWholeImageAsJpeg() {
        val out = crop(source("b.jpg", Bitmap.CompressFormat.JPEG), 0, 9, "rectangle")
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        File(out).inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        assertEquals("image/jpeg", options.outMimeType)
        assertEquals(200 to 100, options.outWidth to options.outHeight)
    }

    @Test
    fun freeStyleCropFromTheEditScreenWritesTheChosenAreaAsJpegAndPointsTheItemAtIt() {
        val host = EditHost("w.gif")
        host.click(org.cyvoza.mediamanager.R.id.crop_button)
        val cropper = host.screen as PhotoCropFragment
        val view = cropper.childFragmentManager.findFragmentByTag("UCropFragment")!!.requireView()
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        val scale = minOf(view.width / 200f, view.height / 150f)
        val left = (view.width - 200 * scale) / 2
        val top = (view.height - 150 * scale) / 2
        // The frame's bottom-right corner dragged to the middle of the picture.
        val middle = left + 100 * scale to top + 75 * scale
        host.drag(view, left + 200 * scale to top + 150 * scale, middle, middle)
        host.click(org.cyvoza.mediamanager.R.id.done_button)
        host.settle { host.path != host.file.path }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(host.path, options)
        assertEquals("image/jpeg", options.outMimeType)
        assertEquals(100 to 75, options.outWidth to options.outHeight)
        assertTrue(host.screen is PhotoEditFragment)
    }
}
