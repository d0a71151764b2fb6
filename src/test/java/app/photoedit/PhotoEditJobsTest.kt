package app.photoedit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.emoji.EmojiData
import app.emoji.EmojiGroup
import app.emoji.StickerAdapter
import app.emoji.StickerPickerFragment
import app.media.MediaManager
import com.sun.net.httpserver.HttpServer
import items.StickerItem
import items.TextItem
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.cyvoza.mediamanager.R
import org.cyvoza.mediamanager.component.CustomColorSeekBar
import org.cyvoza.mediamanager.photoeditor.ui.EditCanvasView
import org.cyvoza.mediamanager.photoeditor.ui.ImageEditorView
import org.cyvoza.mediamanager.util.asset.AssetDownloadDataModel
import org.cyvoza.mediamanager.util.asset.AssetDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import util.AppPreferences
import util.CacheDirHelper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoEditJobsTest {
    private fun View.shows(visible: Boolean) = visibility == if (visible) View.VISIBLE else View.INVISIBLE

    @Test
    fun editScreenShowsThePhotoTogglesItsToolsSendsAndReturnsToThePickerKeepingTheItem() {
        val host = EditHost()
        val photo = host.view<ImageView>(R.id.iv_photo)
        host.settle { (photo.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height } == 200 to 150 }
        val tools = listOf(R.id.crop_button, R.id.filter_button, R.id.painter_button).map { host.view<View>(it) }
        host.click(R.id.tools_toggle)
        assertTrue(tools.all { it.shows(false) && !it.isClickable })
        host.click(R.id.tools_toggle)
        assertTrue(tools.all { it.shows(true) && it.isClickable })

        // Save, then the back key: each returns to the picker with the item in the selection.
        host.click(R.id.save_button)
        assertNull(host.screen)
        assertTrue(MediaManager.hasMedia(host.id))
        host.open()
        host.activity.onBackPressedDispatcher.onBackPressed()
        host.settle()
        assertNull(host.screen)
        assertTrue(MediaManager.hasMedia(host.id))

        // Select sends the selection: the picker answers with the picture.
        host.open()
        host.click(R.id.select_button)
        host.settle { host.activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).resultCode)
        assertTrue(shadowOf(host.activity).resultIntent.getStringExtra("data")!!.contains(host.file.path))
    }

    @Test
    fun aFixedRatioForASinglePickOpensTheCropperAndLeavingItLeavesTheEditScreen() {
        val host = EditHost(ratio = 1 to 1, maxCount = 1)
        assertTrue(host.screen is PhotoCropFragment)
        host.click(R.id.cancel_button)
        assertNull(host.screen)
    }

    /**
     * The library filters through GL (ImageFilterView, a GLSurfaceView), which does not render under
     * Robolectric, so a save after a pick never finishes here: the pick is checked up to the library's
     * filter view taking over, and the save is run without a pick.
     */
    @Test
    fun filterScreenListsTheLibrarysFiltersAndSavingPointsTheItemAtANewFile() {
        val host = EditHost()
        host.click(R.id.filter_button)
        assertTrue(host.screen is PhotoFilterFragment)
        val list = host.view<RecyclerView>(R.id.filter_list)
        host.settle { host.view<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(PhotoFilter.values().size, list.adapter!!.itemCount)
        val glView = (host.view<PhotoEditorView>(R.id.photo_editor_view) as ViewGroup).let { v -> (0 until v.childCount).map { v.getChildAt(it) }.first { it is GLSurfaceView } }
        assertNotEquals(View.VISIBLE, glView.visibility)
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(View.VISIBLE, glView.visibility)
        host.click(R.id.close_button)
        assertTrue(host.screen is PhotoEditFragment)
        assertEquals(host.file.path, host.path)

        host.click(R.id.filter_button)
        host.settle { host.view<View>(R.id.progress_bar).visibility == View.GONE }
        host.click(R.id.save_button)
        host.settle { host.path != host.file.path }
        assertTrue(host.screen is PhotoEditFragment)
        assertTrue(File(host.path).length() > 0)
    }

    @Test
    fun filterScreenCoversThePickerAndItsToolbarTextsStandOutInBothThemes() {
        for (theme in listOf("light", "dark")) {
            val host = EditHost(theme = theme)
            host.click(R.id.filter_button)
            assertEquals(0xFF, Color.alpha((host.screen!!.requireView().background as ColorDrawable).color))
            val toolbar = (host.view<View>(R.id.toolbar).background as ColorDrawable).color
            for (text in listOf(R.id.close_button, R.id.title_text, R.id.save_button)) {
                assertTrue(ColorUtils.calculateContrast(host.view<TextView>(text).currentTextColor, toolbar) >= 4.5)
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp") // as the start draws: the painter's tools fit
    fun everyButtonOfThePickerAndThePhotoScreensShowsAWordInBothThemes() {
        for (theme in listOf("light", "dark")) {
            val host = EditHost(theme = theme)
            fun words(vararg ids: Int, fragment: Fragment = host.screen!!) = ids.forEach { assertTrue("$theme ${host.activity.resources.getResourceEntryName(it)}", showsAWord(host.view(it, fragment))) }
            words(R.id.tools_toggle, R.id.crop_button, R.id.filter_button, R.id.painter_button, R.id.select_button)
            host.click(R.id.crop_button)
            words(R.id.cancel_button, R.id.done_button)
            host.click(R.id.cancel_button)
            val painter = openPainter(host)
            words(R.id.tools_toggle, R.id.undo_button, R.id.redo_button, R.id.brush_shape, R.id.line_shape, R.id.oval_shape, R.id.rectangle_shape,
                R.id.arrow_shape, R.id.eraser_shape, R.id.text_input_button, R.id.shape_mode_button, R.id.sticker_mode_button, R.id.text_mode_button)
            val sheet = openStickers(host, painter)
            words(R.id.civ_mask, R.id.civ_emoji, fragment = sheet)
            sheet.dismiss()
            // Back from sticker mode returns to shape mode; a second back leaves the painter.
            host.click(R.id.back_button)
            host.click(R.id.back_button)
            host.click(R.id.save_button)
            words(R.id.close_button, R.id.send_button, fragment = host.activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        }
    }

    private fun canvasOf(host: EditHost) = (host.view<ImageEditorView>(R.id.editor_view)).getChildAt(1) as EditCanvasView
    private fun itemsOf(host: EditHost) = EditCanvasView.editorStateOf(canvasOf(host))

    private fun openPainter(host: EditHost): PhotoPainterFragment {
        host.click(R.id.painter_button)
        val painter = host.screen as PhotoPainterFragment
        host.settle { host.view<View>(R.id.progress_view).visibility != View.VISIBLE && host.view<View>(R.id.editor_view).width > 0 }
        return painter
    }

    private fun textDialog(painter: PhotoPainterFragment) = painter.childFragmentManager.findFragmentByTag("TextEditorDialogFragment") as DialogFragment

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun painterDrawsEachShapeInTheSeekBarsColourAndSizeAddsEditableTextAndSavesTheDrawingOnDone() {
        val host = EditHost()
        // Redo as written clears the canvas; back then leaves without saving.
        openPainter(host)
        host.drag(host.view(R.id.editor_view), 20f to 20f, 90f to 90f)
        assertEquals(1, itemsOf(host).getItems().count())
        host.click(R.id.redo_button)
        assertEquals(0, itemsOf(host).getItems().count())
        host.click(R.id.back_button)
        assertTrue(host.screen is PhotoEditFragment)
        assertEquals(host.file.path, host.path)

        val painter = openPainter(host)
        val editor = host.view<ImageEditorView>(R.id.editor_view)
        // The colour bar: a touch picks the colour under the finger, lifting the finger thickens the brush.
        val bar = host.view<CustomColorSeekBar>(R.id.seek_bar)
        val picked = bar.getColorAt(bar.width / 2f)
        host.drag(bar, bar.width / 2f to 5f, bar.width / 2f to -300f, bar.width / 2f to -300f)
        host.drag(editor, 20f to 30f, 60f to 30f, 100f to 30f)
        for ((tool, from, to) in listOf(
            Triple(R.id.line_shape, 20f to 60f, 100f to 60f),
            Triple(R.id.oval_shape, 20f to 80f, 100f to 130f),
            Triple(R.id.rectangle_shape, 140f to 20f, 200f to 60f),
            Triple(R.id.arrow_shape, 140f to 90f, 220f to 90f),
            Triple(R.id.eraser_shape, 80f to 10f, 80f to 50f),
        )) {
            host.click(tool)
            host.drag(editor, from, from.first / 2 + to.first / 2 to from.second / 2 + to.second / 2, to)
        }

        host.click(R.id.text_mode_button)
        host.view<EditText>(R.id.edit_text, textDialog(painter)).setText("Hello text")
        host.click(R.id.confirm_button, textDialog(painter))
        val text = itemsOf(host).getItems().last() as TextItem
        assertEquals("Hello text" to picked, text.text to text.color)
        // A tap on the selected text opens the editor again on its text.
        val centre = editor.width / 2f to editor.height / 2f
        host.drag(editor, centre, centre)
        val input = host.view<EditText>(R.id.edit_text, textDialog(painter))
        assertEquals("Hello text", input.text.toString())
        input.setText("Edited")
        host.click(R.id.confirm_button, textDialog(painter))
        assertEquals("Edited", text.text)
        // Undo as written only deselects.
        host.click(R.id.undo_button)
        assertNull(itemsOf(host).selected)
        assertEquals(7, itemsOf(host).getItems().count())

        host.click(R.id.done_button)
        host.settle { host.screen is PhotoEditFragment }
        val saved = BitmapFactory.decodeFile(host.path)
        assertNotEquals(host.file.path, host.path)
        fun at(x: Int, y: Int) = saved.getPixel(x, y)
        assertEquals(listOf(picked, picked, picked, picked, picked, picked, picked),
            listOf(at(40, 30), at(40, 37), at(60, 60), at(20, 105), at(140, 40), at(180, 90), at(200, 80)))
        assertEquals(listOf(host.color, host.color, host.color), listOf(at(80, 30), at(60, 105), at(170, 40)))
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hits = AtomicInteger()

    /** Leaves no server and no selection (which lives for the process) to later tests. */
    @After
    fun tearDown() {
        runCatching { server.stop(0) }
        MediaManager.reset()
    }

    /** Serves [body] as the mask archive (404 when null) and stores the model that names this server. */
    private fun serveMasks(host: EditHost, body: ByteArray?) {
        server.createContext("/masks.zip") { exchange ->
            hits.incrementAndGet()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        @Suppress("UNCHECKED_CAST")
        val serializer = AssetDownloadDataModel.`$serializer`.INSTANCE as KSerializer<AssetDownloadDataModel>
        val model = AssetDownloadDataModel(AssetDownloader.AssetType.Masks, 1, "http://127.0.0.1:${server.address.port}/masks.zip")
        AppPreferences.getInstance(host.activity).setAssetDownloadModel(Json.encodeToString(serializer, model))
        // The extracted flag lives for the process; a fresh one starts without masks.
        (AssetDownloader.masksFlow() as MutableStateFlow<Boolean>).value = false
    }

    private fun openStickers(host: EditHost, painter: PhotoPainterFragment): StickerPickerFragment {
        host.click(R.id.sticker_mode_button)
        return painter.childFragmentManager.findFragmentByTag(StickerPickerFragment::class.java.simpleName) as StickerPickerFragment
    }

    @Test
    fun stickerSheetListsDownloadedMasksAndAssetEmojiAndPutsThePickOnTheCanvas() {
        val host = EditHost()
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                for (name in listOf("masks/", "masks/1/", "masks/1/10.png", "masks/1/11.png", "masks/2/", "masks/2/20.png")) {
                    zip.putNextEntry(ZipEntry(name))
                    if (!name.endsWith("/")) ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB), "png", zip)
                    zip.closeEntry()
                }
            }
        }.toByteArray()
        serveMasks(host, zip)
        val painter = openPainter(host)
        val sheet = openStickers(host, painter)
        val grid = host.view<RecyclerView>(R.id.sticker_list, sheet)
        host.settle { host.view<View>(R.id.loading_view, sheet).visibility == View.GONE }
        assertEquals(7, host.view<RecyclerView>(R.id.category_list, sheet).adapter!!.itemCount)
        val masks = (0 until grid.adapter!!.itemCount).count { grid.adapter!!.getItemViewType(it) == 1 }
        assertEquals(3, masks)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.settle { itemsOf(host).getItems().any { it is StickerItem } }
        assertFalse(sheet.isAdded)

        val emojiSheet = openStickers(host, painter)
        host.settle { host.view<View>(R.id.loading_view, emojiSheet).visibility == View.GONE }
        host.click(R.id.civ_emoji, emojiSheet)
        host.settle { host.view<View>(R.id.loading_view, emojiSheet).visibility == View.GONE }
        val emojiGrid = host.view<RecyclerView>(R.id.sticker_list, emojiSheet)
        assertEquals(1, host.view<RecyclerView>(R.id.category_list, emojiSheet).adapter!!.itemCount)
        assertEquals(EmojiData.emojis(host.activity)[0].size, (0 until emojiGrid.adapter!!.itemCount).count { emojiGrid.adapter!!.getItemViewType(it) == 2 })
        emojiGrid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.settle()
        assertEquals(2, itemsOf(host).getItems().count { it is StickerItem })
    }

    /** Nothing reports a failed download to the sheet: the masks tab keeps its spinner, the emoji tab ends it. */
    @Test
    fun aFailedMaskDownloadLeavesTheMasksSpinnerOnUntilTheEmojiTabIsChosen() {
        val host = EditHost()
        serveMasks(host, null)
        val sheet = openStickers(host, openPainter(host))
        val spinner = host.view<View>(R.id.loading_view, sheet)
        // The download and its five retries all fail.
        host.settle { hits.get() >= 6 }
        host.settle()
        assertFalse(AssetDownloader.getInstance(host.activity).hasMasks())
        assertEquals(View.VISIBLE, spinner.visibility)
        host.click(R.id.civ_emoji, sheet)
        assertEquals(View.GONE, spinner.visibility)
    }

    /** Makes the painter's and the filter screen's output folder a plain file, so that their saves fail. */
    private fun blockEditedPhotos(context: Context) = CacheDirHelper.get(context).cacheDir(CacheDirHelper.EDITED_PHOTO).run {
        deleteRecursively()
        writeText("")
    }

    /** The recreated activity first restores its screens, the sticker sheet with them, then opens a new picker in their place. */
    @Test
    fun theActivityIsRecreatedWhileTheStickerSheetShows() {
        val host = EditHost()
        openStickers(host, openPainter(host))
        val before = host.activity
        host.recreate()
        assertNotSame(before, host.activity)
        assertEquals(Lifecycle.State.RESUMED, host.activity.lifecycle.currentState)
    }

    /** What [block] lets escape to the main thread's uncaught handler, as a coroutine's crash does. */
    private fun crashOf(block: () -> Unit): Throwable? {
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            block()
        } finally {
            thread.uncaughtExceptionHandler = before
        }
        return crash
    }

    /**
     * The picker's activity opens a new picker when it is recreated, so the painter is hosted here by
     * an activity that keeps its restored screens, as a configuration change keeps them.
     */
    @Test
    fun aPainterSaveThatFailsAfterAConfigurationChangeReportsToNoDetachedScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val picture = File(app.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val controller = Robolectric.buildActivity(PainterHost::class.java, Intent(app, PainterHost::class.java).putExtra("SOURCE", picture.path)).setup()
        fun painter() = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as PhotoPainterFragment
        val deadline = System.currentTimeMillis() + 15_000
        while (painter().requireView().requireViewById<View>(R.id.progress_view).visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        blockEditedPhotos(app)
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        val crash = crashOf {
            try {
                painter().requireView().requireViewById<View>(R.id.done_button).performClick()
                // The save runs, and fails, once the activity is recreated; it reports to the painter it was started from.
                controller.recreate()
                repeat(20) {
                    main.scheduler.advanceUntilIdle()
                    Thread.sleep(20)
                }
            } finally {
                Dispatchers.resetMain()
            }
        }
        assertNull(crash)
        assertEquals(View.VISIBLE, painter().requireView().visibility)
    }

    @Test
    fun aFilterSaveThatFailsAfterTheScreenIsClosedLeavesTheEditScreenAsItIs() {
        val host = EditHost()
        host.click(R.id.filter_button)
        host.settle { host.view<View>(R.id.progress_bar).visibility == View.GONE }
        blockEditedPhotos(host.activity)
        val crash = crashOf {
            host.view<View>(R.id.save_button).performClick()
            host.click(R.id.close_button)
            host.settle()
        }
        assertNull(crash)
        assertTrue(host.screen is PhotoEditFragment)
        assertEquals(host.file.path, host.path)
    }

    /** A second stickers emission, handed to the grid's adapter as the sheet's observer hands it: no view stays at a position past the new items. */
    @Test
    fun aSecondStickersEmissionReplacesTheGridsItems() {
        val host = EditHost()
        val group = File(host.activity.filesDir, "assets/masks/1").apply { mkdirs() }
        for (name in listOf("10.png", "11.png")) ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB), "png", File(group, name))
        val sheet = openStickers(host, openPainter(host))
        val grid = host.view<RecyclerView>(R.id.sticker_list, sheet)
        host.settle { host.view<View>(R.id.loading_view, sheet).visibility == View.GONE && grid.childCount > 0 }
        val paths = arrayOfNulls<String>(8).also { it[0] = Uri.fromFile(File(group, "11.png")).toString() }
        (grid.adapter as StickerAdapter).setSources(listOf(EmojiGroup(isImageGroup = true, images = paths)))
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.height, View.MeasureSpec.EXACTLY))
        grid.layout(grid.left, grid.top, grid.right, grid.bottom)
        val positions = (0 until grid.childCount).map { grid.getChildViewHolder(grid.getChildAt(it)).bindingAdapterPosition }
        assertTrue(positions.toString(), positions.all { it < 8 })
        assertEquals((0 until 8).toList(), positions.filter { it >= 0 }.sorted())
    }
}

/** Shows the painter on the picture named by the "SOURCE" extra; a recreated one keeps its restored painter. */
class PainterHost : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
        if (savedInstanceState == null) {
            val painter = PhotoPainterFragment.create(1, intent.getStringExtra("SOURCE")!!)
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, painter).commit()
        }
    }
}
