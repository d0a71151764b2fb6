/*
 * Robolectric tests that drive AttachmentActivity only through its views and results. Before each
 * test, seed() clears MediaManager, registers the media provider and writes real files into it.
 * Each test grants permissions, opens the activity through open(), then acts by tapping badges,
 * dropdown entries and buttons. Because media loading and thumbnails answer from worker threads,
 * every action is followed by MediaSeed.settle() or until() before its assertions. Grid entries
 * are found by file name through cells(), so positions never need to be hard-coded.
 */
package org.cyvoza.mediamanager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.converter.MediaGridAdapter
import app.media.MediaManager
import app.media.MediaRepository
import app.permissions.PermissionHelper
import app.photoedit.MediaPickerFragment
import app.photoedit.PhotoCropFragment
import app.photoedit.PhotoEditFragment
import app.photoedit.VideoEditFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import kotlinx.coroutines.runBlocking
import model.Album
import model.AlbumLoadResult
import model.MediaItemCopy
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import start.MediaSeed
import java.io.File

/** AttachmentActivity in pick and edit mode over the media store stand-in seeded with real files. */
@RunWith(RobolectricTestRunner::class)
class AttachmentActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The two media read permissions the picker counts as storage; the no-storage test expects
     * them first in its request, ahead of CAMERA.
     */
    private val storage = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private lateinit var seeded: MediaSeed.Seeded

    @Before
    fun seed() {
        MediaManager.reset()
        // register must come before seed, because seed inserts its rows through the content
        // resolver, which reaches the registered provider.
        MediaSeed.register()
        seeded = MediaSeed.seed(app)
    }

    /**
     * setup() takes the activity through create, start and resume; the settle after it lets the
     * first media load reach the grid before any assertion.
     */
    private fun open(intent: Intent): ActivityController<AttachmentActivity> =
        Robolectric.buildActivity(AttachmentActivity::class.java, intent).setup().also { MediaSeed.settle() }

    /**
     * Reuses the pick intent with a maxCount of 1 and overrides mode. The one ratio goes to both
     * width and height, so 1 asks for a square crop and 0 leaves both at the pick intent's 0.
     */
    private fun edit(path: String, mediaType: String, ratio: Int) = MediaSeed.pickIntent(app, mediaType, 1)
        .putExtra("mode", "edit").putExtra("pathToEdit", path).putExtra("aspectRatioWidth", ratio).putExtra("aspectRatioHeight", ratio)

    private val Activity.grid get() = findViewById<RecyclerView>(R.id.media_recycler_view)
    private val Activity.dropdown get() = findViewById<MaterialAutoCompleteTextView>(R.id.album_dropdown)

    /** The grid's entries: file names, and the tiles by their class names. */
    private fun Activity.cells() = (grid.adapter as MediaGridAdapter).currentList
        .map { if (it is MediaItemCopy) File(it.path).name else it.javaClass.simpleName }

    /**
     * A name missing from cells() gives index -1, no view holder and a NullPointerException, as
     * does an entry whose holder is not bound.
     */
    private fun Activity.badge(name: String): TextView =
        grid.findViewHolderForAdapterPosition(cells().indexOf(name))!!.itemView.findViewById(R.id.media_badge)

    /**
     * The tap goes to the badge view, not the whole cell; settling afterwards lets the new
     * selection reach the badges, the counter and the sheet.
     */
    private fun Activity.tap(name: String) {
        badge(name).performClick()
        MediaSeed.settle()
    }

    private fun AttachmentActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Checks the deadline before each settle, and each settle takes at least a second (20 rounds
     * of 50 ms). A condition still false after 15 s throws IllegalStateException("timed out").
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            MediaSeed.settle()
        }
    }

    /** The activity finished with RESULT_OK and no data: the navigate-back result. */
    private fun assertNavigatedBack(activity: Activity) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent)
    }

    @Test
    fun albumsDropdownListsTheCameraBucketAndHeadersThenBucketsAndAnAlbumShowsItsItemsNewestFirst() {
        // CAMERA is granted as well, so the first tile is CameraSource; the no-permission test
        // shows NoCameraSource instead.
        shadowOf(app).grantPermissions(*storage, Manifest.permission.CAMERA)
        val images = open(MediaSeed.pickIntent(app, "image", 3))
        val activity = images.get()
        fun albums() = (0 until activity.dropdown.adapter.count).map { (activity.dropdown.adapter.getItem(it) as Album).name }
        // The camera bucket goes ahead of the headers, as MediaRepository's comment tells.
        assertEquals(listOf("Camera", "All media", "Photos", "Screenshots"), albums())
        // Newest first follows the seeded times, which step one minute per file: IMG_0001 at t,
        // IMG_0002 at t+1 min, shot.png at t+2, wave.gif at t+3 and photo.heic at t+4. Reversed,
        // that gives photo.heic first and IMG_0001 last, after the camera tile.
        assertEquals(listOf("CameraSource", "photo.heic", "wave.gif", "shot.png", "IMG_0002.jpg", "IMG_0001.jpg"), activity.cells())
        // Every entry has a bound child, so badge() can find a view holder for each name.
        assertEquals(activity.cells().size, activity.grid.childCount)

        // The listener is called with the album's index and null views, the same as picking from
        // the open dropdown list; the album reload then needs a settle.
        activity.dropdown.onItemClickListener.onItemClick(null, null, albums().indexOf("Screenshots"), 0)
        MediaSeed.settle()
        assertEquals(listOf("photo.heic", "wave.gif", "shot.png"), activity.cells())
        activity.dropdown.onItemClickListener.onItemClick(null, null, albums().indexOf("Camera"), 0)
        MediaSeed.settle()
        // Only the DCIM/Camera pictures appear; VID_0001.mp4 shares that folder but is left out in
        // image mode.
        assertEquals(listOf("IMG_0002.jpg", "IMG_0001.jpg"), activity.cells())
        // The photo list's bucket albums merge the still and GIF passes newest first too.
        val loaded = runBlocking { MediaRepository.INSTANCE.loadAlbums(app, "image") } as AlbumLoadResult
        assertEquals(listOf("photo.heic", "wave.gif", "shot.png"), loaded.photoAlbums.single { it.name == "Screenshots" }.items.map { File(it.path).name })
        // The image picker is torn down before a second activity is built in the same test.
        images.pause().stop().destroy()

        val videos = open(MediaSeed.pickIntent(app, "video", 3)).get()
        assertEquals(listOf("Camera", "All media", "Videos"), (0 until videos.dropdown.adapter.count).map { (videos.dropdown.adapter.getItem(it) as Album).name })
        // Video mode shows only the Videos header and the one seeded video after the camera tile.
        assertEquals(listOf("CameraSource", "VID_0001.mp4"), videos.cells())
    }

    @Test
    fun tapsNumberItemsInOrderUpToMaxCountAndTheSendButtonCountsThem() {
        shadowOf(app).grantPermissions(*storage)
        // A maxCount of 2 makes the third tap below go past the limit.
        val activity = open(MediaSeed.pickIntent(app, "image", 2)).get()
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.attachment_send_container))
        val count = activity.findViewById<TextView>(R.id.selected_count)
        activity.tap("IMG_0001.jpg")
        activity.tap("shot.png")
        // Badges number items in the order they were tapped, not in grid order.
        assertEquals(listOf("1", "2"), listOf("IMG_0001.jpg", "shot.png").map { activity.badge(it).text.toString() })
        assertEquals("2", count.text.toString())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)

        // A tap past maxCount leaves the item unnumbered and shows the max-selection toast.
        activity.tap("wave.gif")
        assertEquals("", activity.badge("wave.gif").text.toString())
        assertEquals(activity.getString(R.string.picker_max_selection), ShadowToast.getTextOfLatestToast())

        // Untapping the first item renumbers the rest, so shot.png moves from 2 to 1.
        activity.tap("IMG_0001.jpg")
        assertEquals(listOf("", "1"), listOf("IMG_0001.jpg", "shot.png").map { activity.badge(it).text.toString() })
        assertEquals("1", count.text.toString())
        activity.tap("shot.png")
        // With nothing selected, the send sheet hides again.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
    }

    @Test
    fun withoutStoragePermissionTheDropdownHidesAndTheNoStorageTileAsksForItThenListsTheMedia() {
        // No permissions are granted in this test.
        val activity = open(MediaSeed.pickIntent(app, "image", 3)).get()
        val albums = activity.findViewById<View>(R.id.album_input_layout)
        // INVISIBLE rather than GONE, so the dropdown keeps its place in the layout.
        assertEquals(View.INVISIBLE, albums.visibility)
        assertEquals(listOf("NoCameraSource", "NoStorageSource"), activity.cells())

        // Position 1 is the NoStorageSource tile; position 0 is the camera tile.
        activity.grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(*storage, Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Robolectric does not answer the request by itself, so the result is delivered by hand.
        // An all-zero IntArray means PERMISSION_GRANTED for every requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        MediaSeed.settle()
        assertEquals(View.VISIBLE, albums.visibility)
        // CAMERA came in the same request, so the camera tile changes to CameraSource along with
        // the media list.
        assertEquals(listOf("CameraSource", "photo.heic", "wave.gif", "shot.png", "IMG_0002.jpg", "IMG_0001.jpg"), activity.cells())
        // With everything held, a request asks for nothing and answers at once.
        var granted = false
        // No grant is missing, so the callback runs during request() itself, before the assertion.
        PermissionHelper.companion.requestStorage(activity).onAllGranted { granted = true }.request(activity)
        assertTrue(granted)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editModeOpensTheEditorOfTheFilesKindAndReturnsTheEditedFileOrNavigateBack() {
        shadowOf(app).grantPermissions(*storage)
        // A fixed ratio for one item crops at once; the cropped file is then sent.
        val editor = open(edit(seeded.camera[0].path, "image", 1))
        val photo = editor.get()
        (photo.screen() as PhotoCropFragment).requireView().findViewById<View>(R.id.done_button).performClick()
        until { photo.screen() is PhotoEditFragment }
        photo.screen()!!.requireView().findViewById<View>(R.id.select_button).performClick()
        until { photo.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        // The result's "data" extra is a JSON array string with one object per returned file,
        // holding its path and mimeType.
        val sent = JSONArray(shadowOf(photo).resultIntent.getStringExtra("data")).getJSONObject(0)
        // inJustDecodeBounds reads only the size into the options, without decoding pixels.
        val cropped = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(sent.getString("path"), it) }
        assertEquals(listOf("image/jpeg", 480, 480), listOf(sent.getString("mimeType"), cropped.outWidth, cropped.outHeight))
        assertTrue(sent.getString("path").contains("/EditedPhoto/"))
        editor.pause().stop().destroy()

        // With a ratio of 0 a video opens straight in the video editor, with no crop step.
        val video = open(edit(seeded.video.path, "video", 0)).get()
        assertTrue(video.screen() is VideoEditFragment)
        video.onBackPressedDispatcher.onBackPressed()
        MediaSeed.settle()
        assertNavigatedBack(video)
    }

    @Test
    fun backLeavesThePickerWithTheNavigateBackResultAndAnUnknownModeOrNoExtrasFinishCancelled() {
        shadowOf(app).grantPermissions(*storage)
        // A configuration change keeps the one restored picker and its one back stack entry.
        val picker = open(MediaSeed.pickIntent(app, "image", 3)).recreate().also { MediaSeed.settle() }.get()
        assertEquals(listOf(1, 1), listOf(picker.supportFragmentManager.fragments.filterIsInstance<MediaPickerFragment>().size, picker.supportFragmentManager.backStackEntryCount))
        picker.onBackPressedDispatcher.onBackPressed()
        MediaSeed.settle()
        assertNavigatedBack(picker)

        // A mode of "crop" and an intent with no extras both finish with RESULT_CANCELED at
        // startup.
        for (intent in listOf(MediaSeed.pickIntent(app, "image", 3).putExtra("mode", "crop"), Intent(app, AttachmentActivity::class.java))) {
            val activity = open(intent).get()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
