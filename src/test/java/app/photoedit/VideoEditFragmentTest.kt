/*
 * Robolectric tests drive the attachment activity's media picker into the video edit screen,
 * checking playback, trimming, muting, export, the quality preview screen and colour contrast.
 * seed prepares permissions, seeded media and shadow tracks before every test. open describes the
 * seeded video to the metadata shadow at a chosen size, builds the activity with a pick intent,
 * waits for the grid and taps the video's tile. settle alternates main-looper time with real
 * sleeps so background work can finish. record wraps the player's listener so a test sees every
 * event while the screen still receives it.
 */
package app.photoedit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.media.MediaMetadataRetriever as MMR
import android.Manifest
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.converter.MediaGridAdapter
import app.converter.MediaViewModel
import app.media.MediaManager
import app.photoedit.camera.CropResult
import app.videothumb.EditViewModel
import app.videothumb.GalleryViewModel
import app.videothumb.ThumbnailViewModel
import java.io.File
import java.time.Duration
import model.MediaItemCopy
import org.cyvoza.mediamanager.AttachmentActivity
import org.cyvoza.mediamanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import result.EditResult
import start.MediaSeed
import util.Resource

/**
 * JUnit builds a new instance for each test method, so the lateinit fields start unset in every
 * test and are filled by seed and open.
 */
@RunWith(RobolectricTestRunner::class)
class VideoEditFragmentTest {
    /**
     * The Robolectric application is used for permissions, seeding, and the cache and files
     * directories.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * activity and picker are reassigned on every open, so after a second open they point at the
     * new activity, while earlier local references keep the old screen.
     */
    private lateinit var activity: AttachmentActivity
    private lateinit var picker: MediaPickerFragment
    /**
     * The list is taken from the picker's view model at open and compared after a send.
     */
    private lateinit var sent: List<String> // the paths the picker sends
    private lateinit var video: File
    /**
     * The retriever returns this one-colour frame at time 0, so the preview image can be compared
     * with it pixel for pixel through sameAs.
     */
    private val frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF00FFFF.toInt()) }
    /**
     * The getter resolves the folder on each read, and list() gives null while it doesn't exist,
     * which is why the no-export check uses isNullOrEmpty.
     */
    private val edited get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Microblog/EditedVideo")

    @Before
    fun seed() {
        // Granting both media-read permissions lets the picker query images and videos without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        MediaSeed.register()
        // The seeded file's path is the key for every shadow lookup below and in open.
        video = MediaSeed.seed(app).video
        // The camera's static results hand their last value to a new picker: drop a capture left by another test.
        (CameraFragment.getResults() as MutableLiveData<Resource<CropResult>>).value = Resource(null)
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs() // there on a device
        // The player's MediaPlayer gets a 2 s clip for every source; the extractor gives the file's bytes as one sample
        // (Robolectric's extractor writes a sample after the previous one in the buffer, a device's at its start).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // The track is keyed by the same DataSource form open uses, so lookups match. The max
        // input size equals the file length so the single all-bytes sample fits one buffer, and
        // 2,000,000 µs is the same 2 s as the player's 2000 ms.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createVideoFormat("video/mjpeg", 320, 240)
            .apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, video.length().toInt()); setLong(MediaFormat.KEY_DURATION, 2_000_000) }, video.readBytes())
    }

    /** Lets the main looper and the background work (export, frames) run until [until] holds. */
    private fun settle(until: () -> Boolean) {
        // Each round idles 20 ms of looper time, tests the condition, then sleeps 20 ms of real
        // time for worker threads, so the wait gives up after 150 rounds, or 3 s of looper time.
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (until()) return; Thread.sleep(20) }
        throw AssertionError("never settled")
    }

    /** Picker for up to 2 videos -> tap the seeded video (described to the shadows as w x h, 2 s) -> video edit. */
    private fun open(w: Int, h: Int, theme: String = "light", color: String = "#8056E0"): VideoEditFragment {
        // Tests call open several times in one method, so MediaManager is cleared before each new
        // picker is built.
        MediaManager.reset()
        val ds = DataSource.toDataSource(video.path)
        // Duration 2000 ms with width w and height h produces the info label, so open(320, 240)
        // shows "320x240,  0:02".
        mapOf(MMR.METADATA_KEY_DURATION to "2000", MMR.METADATA_KEY_VIDEO_WIDTH to "$w", MMR.METADATA_KEY_VIDEO_HEIGHT to "$h", MMR.METADATA_KEY_VIDEO_FRAME_COUNT to "60")
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(ds, k, v) }
        ShadowMediaMetadataRetriever.addFrame(ds, 0, frame)
        // setup() takes the activity through create, start and resume. The theme and primaryColor
        // extras set the look checked by the contrast tests.
        activity = Robolectric.buildActivity(AttachmentActivity::class.java, MediaSeed.pickIntent(app, "video", 2).putExtra("theme", theme).putExtra("primaryColor", color)).setup().get()
        // single() fails if the activity hosts no picker or more than one.
        picker = activity.supportFragmentManager.fragments.filterIsInstance<MediaPickerFragment>().single()
        // A provider scoped to the picker returns the view model instance the picker itself uses.
        sent = ViewModelProvider(picker)[MediaViewModel::class.java].paths
        val grid = activity.findViewById<RecyclerView>(R.id.media_recycler_view)
        // The tile can only be tapped once the list holds a MediaItemCopy and the grid has laid
        // out more than one child.
        settle { (grid.adapter as MediaGridAdapter).currentList.any { it is MediaItemCopy } && grid.childCount > 1 }
        // If the video is absent, indexOfFirst gives -1, no view holder is found and the !!
        // throws.
        val tile = (grid.adapter as MediaGridAdapter).currentList.indexOfFirst { it is MediaItemCopy && it.path == video.path }
        grid.findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        // The test waits until both the edit screen and its embedded player are resumed, because
        // record needs the player's listener in place.
        settle { screen() is VideoEditFragment && screen()!!.isResumed && player(screen()!!).isResumed }
        return screen() as VideoEditFragment
    }

    /**
     * Returns whatever the picker's child manager shows in the container, or null before the
     * picker has navigated.
     */
    private fun screen() = picker.childFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * single() makes a test fail whenever a screen holds more than one player, which the
     * recreated-view test depends on.
     */
    private fun player(f: Fragment) = f.childFragmentManager.fragments.filterIsInstance<PlayerFragment>().single()
    private fun <T : View> Fragment.v(id: Int) = requireView().findViewById<T>(id)
    /**
     * Both drawables must be BitmapDrawables or the casts throw, and the comparison is pixel by
     * pixel.
     */
    private fun ImageView.shows(res: Int) = (drawable as BitmapDrawable).bitmap.sameAs((activity.getDrawable(res) as BitmapDrawable).bitmap)
    /**
     * Formats the expected size estimate. With a 10,000-byte video, 0.5f formats 5,000 bytes, as
     * the halved label shows.
     */
    private fun size(fraction: Float) = Formatter.formatFileSize(activity, (video.length() * fraction).toLong())

    /**
     * Every event shares one down and event time at y = 10 px. The x values are raw pixels.
     */
    private fun touch(view: View, vararg moves: Pair<Int, Float>) {
        val t = SystemClock.uptimeMillis()
        moves.forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10f, 0)) }
    }

    /**
     * Pressing 10 dp from the left lands on the left handle, and releasing at half the width
     * leaves startFraction at 0.5.
     */
    private fun dragLeftHandleToMiddle(edit: VideoEditFragment) = edit.v<View>(R.id.timeline_view).let {
        touch(it, MotionEvent.ACTION_DOWN to 10 * activity.resources.displayMetrics.density, MotionEvent.ACTION_MOVE to it.width / 2f, MotionEvent.ACTION_UP to it.width / 2f)
    }

    /** Puts a recorder of progress, end and playing changes in front of the screen's own player listener. */
    private fun record(player: PlayerFragment, heard: MutableList<Any>) {
        // The !! needs the screen to have set its listener, which holds once open has waited for
        // resume.
        val screen = player.getListener()!!
        // Delegating by screen passes every callback not overridden here through unchanged.
        player.setListener(object : PlayerFragment.PlayerListener by screen {
            override fun onProgress(progress: Float) { heard += progress; screen.onProgress(progress) }
            override fun onPlaybackEnded() { heard += "end"; screen.onPlaybackEnded() }
            override fun onPlayingChanged(isPlaying: Boolean) { heard += isPlaying; screen.onPlayingChanged(isPlaying) }
        })
    }

    @Test
    fun videoEditPlaysTrimsMutesAndExportsOnConfirm() {
        var edit = open(320, 240)
        // An untouched clip shows full resolution, 0:02 and the whole file's size.
        assertEquals("320x240,  0:02  ~  ${size(1f)}", edit.v<TextView>(R.id.info_text).text)
        assertTrue(edit.v<View>(R.id.timeline_view).isShown && player(edit).requireView().isShown)
        val player = player(edit)
        val heard = mutableListOf<Any>()
        record(player, heard)
        edit.v<View>(R.id.play_button).performClick()
        // Progress above 0.1 means 10% of the 2 s clip has played.
        settle { heard.any { it is Float && it > 0.1f } }
        // The first recorded entry being true shows the playing change arrived before any
        // progress.
        assertTrue(player.isPlaying() && heard.first() == true)
        edit.v<View>(R.id.play_button).performClick()
        settle { heard.last() == false }
        assertFalse(player.isPlaying())

        val vm = ViewModelProvider(edit)[EditViewModel::class.java]
        val mute = edit.v<View>(R.id.action_bar).findViewById<ImageView>(R.id.mute_button) // the player has its own
        mute.performClick()
        // The view model's flag and the button's icon toggle together.
        assertTrue(vm.muted && mute.shows(R.drawable.video_volume_off))
        mute.performClick()
        assertTrue(!vm.muted && mute.shows(R.drawable.video_volume_on))
        // No change: the send goes out within the click (the picker sends the video and finishes), nothing is exported.
        edit.v<View>(R.id.done_button).performClick()
        // With neither trim nor mute, the original path is sent.
        assertTrue(activity.isFinishing && sent == listOf(video.path))
        assertTrue(edited.list().isNullOrEmpty())

        // Trim to the second half: the label halves, and the player plays (and ends) the clip's second half.
        edit = open(320, 240)
        heard.clear()
        record(player(edit), heard)
        dragLeftHandleToMiddle(edit)
        // Trimming to the second half halves both the duration and the size estimate.
        assertEquals("320x240,  0:01  ~  ${size(0.5f)}", edit.v<TextView>(R.id.info_text).text)
        settle { "end" in heard }
        // Every progress value of at least 0.5 shows playback starts at the trim start.
        assertTrue(heard.filterIsInstance<Float>().all { it >= 0.5f })
        // Muting on top of the trim makes the export carry both edits.
        edit.v<View>(R.id.action_bar).findViewById<View>(R.id.mute_button).performClick()
        val events = mutableListOf<EditResult>()
        var loadingShown = false
        val editVm = ViewModelProvider(edit)[EditViewModel::class.java]
        // On the first event, which must be a Progress, the observer records whether the loading
        // bar shows and tries a back press.
        editVm.processedLive.observeForever { e ->
            events += e
            // The size check limits the back press to one attempt.
            if (e is EditResult.Progress && events.size == 1) {
                loadingShown = edit.v<View>(R.id.progress_bar).isShown
                activity.onBackPressedDispatcher.onBackPressed() // ignored while exporting
            }
        }
        edit.v<View>(R.id.done_button).performClick()
        settle { activity.isFinishing }
        // Robolectric's extractor has no seeking or sample times, so the "trimmed" copy holds every sample; its one
        // sample, at 0 s, lies a clip length before the trim start (1 s): progress -100.
        val out = (events.last() as EditResult.Success).path
        // The test requires both the visible loading bar and the -100 progress traced in the
        // comment above.
        assertTrue(loadingShown && events.any { it is EditResult.Progress && it.progress == -100f })
        // The export folder holds exactly the output file.
        assertEquals(listOf(File(out)), edited.listFiles()!!.toList())
        assertEquals(listOf(out), sent) // the item was moved before the send
        // The activity's result carries the output file's name in its data extra.
        assertTrue(shadowOf(activity).resultIntent.getStringExtra("data")!!.contains(File(out).name))

        // A video the extractor cannot read: the export fails with its toast, nothing is sent.
        ShadowMediaExtractor.reset()
        edit = open(320, 240)
        dragLeftHandleToMiddle(edit)
        edit.v<View>(R.id.done_button).performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.video_export_failed), ShadowToast.getTextOfLatestToast())
        // After the failure nothing is sent and the activity stays open.
        assertTrue(sent.isEmpty() && !activity.isFinishing)
    }

    @Test
    fun trimHandlesDraggedOntoEachOtherLeaveAClipThatPlaysAndExports() {
        val edit = open(320, 240)
        val timeline = edit.v<View>(R.id.timeline_view)
        val vm = ViewModelProvider(edit)[EditViewModel::class.java]
        val heard = mutableListOf<Any>()
        record(player(edit), heard)
        dragLeftHandleToMiddle(edit)
        // The right handle (drawn right of its position, at the timeline's end) onto the left one, then the left onto it.
        val handle = 12 * activity.resources.displayMetrics.density
        touch(timeline, MotionEvent.ACTION_DOWN to timeline.width - handle / 2, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f)
        // Dragged to 0, the right handle still stops past the left one, so endFraction stays above
        // 0.5.
        assertTrue(vm.startFraction == 0.5f && vm.endFraction > 0.5f)
        val right = vm.endFraction
        // The left handle, dragged from the middle to the end, keeps start at 0.5 and leaves end
        // unchanged.
        touch(timeline, MotionEvent.ACTION_DOWN to timeline.width / 2f, MotionEvent.ACTION_MOVE to timeline.width.toFloat(), MotionEvent.ACTION_UP to timeline.width.toFloat())
        assertEquals(0.5f, vm.startFraction, 1e-6f)
        assertEquals(right, vm.endFraction)
        settle { "end" in heard }
        edit.v<View>(R.id.action_bar).findViewById<View>(R.id.mute_button).performClick()
        edit.v<View>(R.id.done_button).performClick()
        settle { activity.isFinishing }
        // The sent paths equal the files exported into the folder.
        assertEquals(edited.listFiles()!!.map { it.path }, sent)
    }

    @Test
    fun qualityScreenAppliesAChosenQualityToTheEditScreen() {
        // One quality option (240p): the chooser lays out without dividing by zero.
        var edit = open(320, 240)
        edit.v<View>(R.id.edit_button).performClick()
        settle { screen() is VideoPreviewFragment && screen()!!.isResumed }
        var preview = screen()!!
        // A positive width on the first option shows the single-option chooser was measured.
        assertTrue(preview.v<ViewGroup>(R.id.quality_container).getChildAt(0).width > 0)
        preview.v<View>(R.id.close_button).performClick()

        edit = open(1280, 720)
        edit.v<View>(R.id.edit_button).performClick()
        settle { screen() is VideoPreviewFragment && screen()!!.isResumed }
        preview = screen()!!
        assertEquals("1280x720,  0:02  ~  ${size(1f)}", preview.v<TextView>(R.id.video_info_text).text)
        val thumbs = ViewModelProvider(preview)[ThumbnailViewModel::class.java]
        // Waiting for the thumbnail frame before tapping lets the preview image show it.
        settle { thumbs.frame != null }
        // Tap the first of the 360/480/720 dots: its frame shows while that quality is made.
        val chooser = preview.v<ViewGroup>(R.id.quality_container).getChildAt(0)
        // 26 dp from the chooser's left edge is where the first dot is tapped.
        val x = 26f * activity.resources.displayMetrics.density
        touch(chooser, MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_UP to x)
        // currentSetting indexes resolutions, so the first dot selects 360.
        assertEquals(360, thumbs.videoInformation.resolutions[thumbs.videoInformation.currentSetting])
        assertTrue((preview.v<ImageView>(R.id.preview_image).drawable as BitmapDrawable).bitmap.sameAs(frame))
        // Re-encoding needs a codec, which Robolectric lacks: LightCompressor's stand-in copies the samples.
        settle { player(preview).getUri().path != video.path && !preview.v<View>(R.id.progress_view).isShown }
        val made = player(preview).getUri().path!!
        assertTrue(File(made).exists())

        preview.v<View>(R.id.apply_button).performClick()
        // Applying returns to the edit screen, whose player then plays the made file.
        settle { edit.isResumed && player(edit).getUri().path == made }
        val media = ViewModelProvider(edit)[EditViewModel::class.java].media.value!!
        assertEquals(made, media.path)
        // The applied media gets an id different from the MEDIA_ID argument.
        assertTrue(media.id != edit.requireArguments().getInt("MEDIA_ID"))
    }

    @Test
    fun qualityScreenBuiltWithoutItsFactoryOpensAndARecreatedViewKeepsOnePlayer() {
        open(1280, 720)
        // No arguments: maxCount counts as 1, so the numbered checkbox is hidden.
        picker.childFragmentManager.beginTransaction().replace(R.id.fragment_container, VideoPreviewFragment()).addToBackStack(null).commit()
        settle { screen() is VideoPreviewFragment && screen()!!.isResumed }
        val preview = screen()!!
        assertEquals(View.GONE, preview.v<View>(R.id.select_check_box).visibility)
        // A page over it and back: the view is made again beside the player fragment it kept.
        picker.childFragmentManager.beginTransaction().replace(R.id.fragment_container, Fragment()).addToBackStack(null).commit()
        settle { screen() !is VideoPreviewFragment }
        picker.childFragmentManager.popBackStack()
        settle { preview.isResumed }
        // Exactly one player remains after the view is rebuilt.
        assertEquals(1, preview.childFragmentManager.fragments.filterIsInstance<PlayerFragment>().size)
        // The kept player is resumed again with a listener attached.
        assertTrue(player(preview).isResumed && player(preview).getListener() != null)
    }

    @Test
    fun thePlayerStopsItsProgressWithPlaybackAndTakesANewVideosLength() {
        val edit = open(320, 240)
        val player = player(edit)
        val heard = mutableListOf<Any>()
        record(player, heard)
        val recorder = player.getListener()
        edit.v<View>(R.id.play_button).performClick()
        settle { heard.any { it is Float && it > 0.1f } }
        // Playback stops while no listener is set: the progress loop ends with it.
        player.setListener(null)
        player.pause()
        player.setListener(recorder)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // the tick already queued
        heard.clear()
        // 200 ms of looper time pass with no progress event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(heard.none { it is Float })

        // A 4 s video after the 2 s one: progress is measured against 4 s.
        val other = File(app.cacheDir, "four.mp4").apply { writeBytes(video.readBytes()) }
        // The DataSource is built from the same Uri form the player is given, so the provider can
        // match it and return 4000 ms.
        val four = DataSource.toDataSource(app, Uri.parse(other.path))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(if (it == four) 4000 else 2000, 0) }
        player.setUri(Uri.parse(other.path))
        player.play()
        settle { player.isPlaying() }
        // 125 steps of 20 ms make 2.5 s of looper time, or about 0.625 of a 4 s clip. Measured
        // against 2 s, it would reach the end instead.
        repeat(125) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        val progress = heard.filterIsInstance<Float>()
        // The message prints the recorded values if the range check fails.
        assertTrue("$progress", progress.max() in 0.5f..0.8f)
    }

    @Test
    fun cleanupWithoutACurrentMediaRemovesTheOldFile() {
        val old = File(app.filesDir, "old.mp4").apply { writeText("old") }
        // Cleanup is called with no current media, and the file at the given path must be gone
        // afterward.
        GalleryViewModel().cleanupOldFile(app, old.path)
        assertFalse(old.exists())
    }

    /** The header and the quality panel take the page's colour faint over the theme: their texts and the quality dots stand out. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qualityScreenShowsItsDotsAndHeaderTextsInBothThemes() {
        // Each theme is paired with its own page colour.
        for ((theme, color) in listOf("light" to "#FFFFFF", "dark" to "#8056E0")) {
            open(1920, 1080, theme, color).v<View>(R.id.edit_button).performClick()
            settle { screen() is VideoPreviewFragment && screen()!!.isResumed }
            val preview = screen()!!
            // The header's background must be a ColorDrawable for its colour to be read.
            val header = (preview.v<View>(R.id.header_view).background as ColorDrawable).color
            for (text in listOf(R.id.back_button, R.id.title_text, R.id.close_button)) {
                // 4.5:1 is the WCAG minimum contrast for normal text.
                assertTrue(ColorUtils.calculateContrast(preview.v<TextView>(text).currentTextColor, header) >= 4.5)
            }
            val panel = preview.v<View>(R.id.quality_panel)
            // Native graphics mode makes drawing the panel into a bitmap produce real pixels.
            val drawn = Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888).also { panel.draw(Canvas(it)) }
            // The row through the middle of the dots, measured from the container's parent.
            val dots = preview.v<View>(R.id.quality_container).let { it.top + it.height / 2 }
            // At least one pixel on that row must reach 3:1 against the pixel at x = 2, near the
            // panel's edge.
            assertTrue((0 until panel.width).any { ColorUtils.calculateContrast(drawn.getPixel(it, dots), drawn.getPixel(2, dots)) >= 3 })
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyButtonAndHeaderTextOfTheVideoEditScreenStandsOutInBothThemes() {
        for (theme in listOf("light", "dark")) {
            val edit = open(320, 240, theme)
            val header = (edit.v<View>(R.id.header_background).background as ColorDrawable).color
            for (text in listOf(R.id.back_button, R.id.info_text)) {
                // Header texts must reach 3:1 against the header colour in each theme.
                assertTrue("$theme header text", ColorUtils.calculateContrast(edit.v<TextView>(text).currentTextColor, header) >= 3)
            }
            for (id in listOf(R.id.controls_toggle_button, R.id.edit_button, R.id.mute_button, R.id.done_button)) {
                // The message names the button's resource entry, so a failure points at it.
                assertTrue("$theme ${activity.resources.getResourceEntryName(id)}", showsAWord(edit.v<View>(R.id.action_bar).findViewById(id)))
            }
        }
    }
}
