package app.photoedit

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.converter.MediaGridAdapter
import app.media.MediaManager
import app.photoedit.camera.CropResult
import model.MediaItemCopy
import org.cyvoza.mediamanager.AttachmentActivity
import org.cyvoza.mediamanager.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import start.MediaSeed
import util.Resource
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * A 200x150 picture file of [color] in the media store, the picker started on it as
 * Prisalor.openMediaPicker starts it, and the edit screen opened by a tap on its grid tile.
 */
class EditHost(name: String = "edit.png", val color: Int = 0xFF404040.toInt(), ratio: Pair<Int, Int> = 0 to 0, maxCount: Int = 3, theme: String = "light") {
    val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/$name")
    private val controller: ActivityController<AttachmentActivity>
    /** The activity; after [recreate] the new one. */
    val activity: AttachmentActivity get() = controller.get()
    private val picker: Fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    val id: Int

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The selection and the last camera capture live for the process; a fresh one has neither.
        MediaManager.reset()
        (CameraFragment.getResults() as MutableLiveData<Resource<CropResult>>).value = Resource(null)
        MediaSeed.register()
        file.parentFile!!.mkdirs()
        val picture = BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { paint = java.awt.Color(this@EditHost.color); fillRect(0, 0, 200, 150) } }
        ImageIO.write(picture, file.extension, file)
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })
        val intent = MediaSeed.pickIntent(app, "image", maxCount).putExtra("aspectRatioWidth", ratio.first as Int?).putExtra("aspectRatioHeight", ratio.second as Int?)
            .putExtra("theme", theme)
        controller = Robolectric.buildActivity(AttachmentActivity::class.java, intent).setup()
        settle()
        id = tile().id
        open()
    }

    private fun grid() = picker.requireView().requireViewById<RecyclerView>(R.id.media_recycler_view)
    private fun tile() = (grid().adapter as MediaGridAdapter).currentList.filterIsInstance<MediaItemCopy>().single { it.path == file.path }

    /** Taps the picture's tile in the picker's grid. */
    fun open() {
        grid().findViewHolderForAdapterPosition((grid().adapter as MediaGridAdapter).currentList.indexOf(tile()))!!.itemView.performClick()
        settle()
    }

    /** The screen the picker shows in its container; null when the picker itself shows. */
    val screen: Fragment? get() = picker.childFragmentManager.findFragmentById(R.id.fragment_container)
    val path: String get() = MediaManager.getMedia(id)!!.path

    fun <T : View> view(id: Int, fragment: Fragment = screen!!): T = fragment.requireView().requireViewById(id)

    fun click(id: Int, fragment: Fragment = screen!!) {
        view<View>(id, fragment).run { check(isShown) { "not on screen" }; performClick() }
        settle()
    }

    /** Recreates the activity as a configuration change does; its fragments are restored from their state. */
    fun recreate() {
        controller.recreate()
        settle()
    }

    /** Runs the main looper, letting worker threads finish, until [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 15_000
        var rounds = 0
        while (rounds++ < 5 || !done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** A finger down at the first point, through the middle ones, up at the last. */
    fun drag(view: View, vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0))
        }
        settle()
    }
}

/** Whether [view], drawn in its window, shows a word: a row of it crosses four strokes or more that stand out (contrast 2). */
fun showsAWord(view: View): Boolean {
    val window = Bitmap.createBitmap(view.rootView.width, view.rootView.height, Bitmap.Config.ARGB_8888).also { view.rootView.draw(Canvas(it)) }
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    fun pixel(x: Int, y: Int) = window.getPixel(at[0] + x, at[1] + y) or 0xFF000000.toInt()
    return (0 until view.height).any { y -> (1 until view.width).count { x -> ColorUtils.calculateContrast(pixel(x, y), pixel(x - 1, y)) >= 2 } >= 8 }
}
