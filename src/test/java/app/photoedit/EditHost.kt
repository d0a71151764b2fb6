package app.photoedit

import android.content.ContentValues
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.media.MediaManager
import com.android.providers.media.MediaProvider
import org.cyvoza.mediamanager.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import util.DimensionUtils
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The picker's container, in which the picker opens its screens. */
class PickerHost : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.fragment_container }
}

/**
 * A picture file of [color] in the media store and the edit screen opened on it as the picker opens
 * it for a tapped grid item: PhotoEditFragment replacing the picker's container, on its back stack.
 */
class EditHost(name: String = "p.png", val color: Int = 0xFF404040.toInt(), ratio: Pair<Int, Int> = 0 to 0, private val maxCount: Int = 3) {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val picker = PickerHost()
    private val ratio = ratio
    val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/$name")
    val id: Int
    val results = mutableMapOf<String, Bundle>()

    init {
        MediaManager.reset()
        DimensionUtils.refreshScreenDimens(activity)
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        file.parentFile!!.mkdirs()
        val picture = BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { paint = java.awt.Color(this@EditHost.color); fillRect(0, 0, 200, 150) } }
        ImageIO.write(picture, file.extension, file)
        activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })
        id = MediaManager.importUri(file.path, false, activity)
        for (key in listOf("REQUEST_SEND_KEY", "REQUEST_BACK_KEY")) {
            activity.supportFragmentManager.setFragmentResultListener(key, activity) { k, bundle -> results[k] = bundle }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, picker).commitNow()
        open()
    }

    /** Opens the edit screen for the picture, as a tap on its grid tile does. */
    fun open() {
        val edit = PhotoEditFragment.Factory.newInstanceDefault(PhotoEditFragment.Companion, id, ratio.first, ratio.second, "rectangle", maxCount, false, 32, null)
        picker.childFragmentManager.beginTransaction().replace(R.id.fragment_container, edit, "PhotoEditFragment").addToBackStack("PhotoEditFragment").commit()
        settle()
    }

    /** The screen shown in the picker's container; null when the picker itself shows. */
    val screen: Fragment? get() = picker.childFragmentManager.findFragmentById(R.id.fragment_container)
    val path: String get() = MediaManager.getMedia(id)!!.path

    fun <T : View> view(id: Int, fragment: Fragment = screen!!): T = fragment.requireView().findViewById(id)

    fun click(id: Int, fragment: Fragment = screen!!) {
        view<View>(id, fragment).run { check(isShown) { "not on screen" }; performClick() }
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
