/*
 * Calls Prisalor.openMediaPicker as the page would and takes the AttachmentActivity intent it
 * starts. It runs that picker with Robolectric, acts on its grid and buttons, waits for it to
 * finish, then hands its result code and intent back to MainActivity. The plugin then answers the
 * call. MediaSeed provides the media files and settles pending media work between steps. One test
 * covers three outcomes in turn: sending two selected images (one HEIC, converted), closing with
 * nothing picked, and cancelling.
 */
package com.dallelio.app

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.converter.MediaGridAdapter
import app.media.MediaManager
import model.MediaItemCopy
import org.cyvoza.mediamanager.AttachmentActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import start.MediaSeed
import java.io.File

/** Prisalor.openMediaPicker called as the page calls it, answered by the picker the call starts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenMediaPickerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Calls openMediaPicker, runs the picker it starts through [use], hands its result back; returns the answer. */
    private fun WebPage.pick(use: (AttachmentActivity) -> Unit): JSONObject {
        // Pick mode with at most two images; the answer is read later by this call id.
        val id = send("Prisalor", "openMediaPicker", JSONObject().put("mode", "pick").put("maxCount", 2).put("mediaType", "image"))
        val started = shadowOf(activity).nextStartedActivityForResult
        // Confirms the call started the picker and not some other activity.
        assertEquals(AttachmentActivity::class.java.name, started.intent.component!!.className)
        // The picker is built from the very intent MainActivity started, so it receives the
        // plugin's options.
        val controller = Robolectric.buildActivity(AttachmentActivity::class.java, started.intent).setup()
        val picker = controller.get()
        // The grid has to hold the seeded items before [use] looks them up.
        MediaSeed.settle()
        use(picker)
        // Finishing can take more than one settle, so the loop settles for up to 15 seconds until
        // the picker is finishing.
        val deadline = System.currentTimeMillis() + 15_000
        while (!picker.isFinishing && System.currentTimeMillis() < deadline) MediaSeed.settle()
        // The picker's own result code and data are delivered to MainActivity as if the picker had
        // returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The picker is torn down before settling, so it does not outlive this pick.
        controller.pause().stop().destroy()
        settle()
        return answers(id).last()
    }

    /**
     * Finds the adapter position of the item whose file name matches and clicks its badge to
     * select it; a missing name gives position -1, no view holder, and a failure at the !!.
     */
    private fun AttachmentActivity.tap(name: String) {
        val grid = findViewById<RecyclerView>(org.cyvoza.mediamanager.R.id.media_recycler_view)
        val at = (grid.adapter as MediaGridAdapter).currentList.indexOfFirst { it is MediaItemCopy && File(it.path).name == name }
        grid.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<TextView>(org.cyvoza.mediamanager.R.id.media_badge).performClick()
        MediaSeed.settle()
    }

    @Test
    fun openMediaPickerAnswersTheSentFilesInOrderWithHeicConvertedAnEmptyListOnCloseAndErrorWhenCancelled() = WebPage().use { page ->
        MediaManager.reset()
        // The picker needs read access to images and videos to list the seeded files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        MediaSeed.register()
        val seeded = MediaSeed.seed(app)

        // The png is tapped before the heic, and the sent list keeps that order.
        val sent = page.pick { picker ->
            picker.tap("shot.png")
            picker.tap("photo.heic")
            picker.findViewById<View>(org.cyvoza.mediamanager.R.id.send_button).performClick()
        }.getJSONObject("data").getJSONArray("files")
        // The HEIC comes back as a JPEG in the app-name EditedPhoto folder, two levels above the
        // seeded screenshot file.
        val converted = File(seeded.screenshots[2].parentFile!!.parentFile, "${app.getString(R.string.app_name)}/EditedPhoto/photo.jpg")
        assertEquals(listOf(
            listOf(seeded.screenshots[0].path, "file://${seeded.screenshots[0].path}", "image/png", 320, 640),
            listOf(converted.path, "file://${converted.path}", "image/jpeg", 400, 300)
        ), (0 until sent.length()).map { sent.getJSONObject(it) }
            .map { f -> listOf(f.getString("path"), f.getString("uri"), f.getString("mimeType"), f.getInt("width"), f.getInt("height")) })

        // Closing answers success with an empty file list.
        val closed = page.pick { it.findViewById<View>(org.cyvoza.mediamanager.R.id.close_button).performClick() }
        assertEquals(0, closed.getJSONObject("data").getJSONArray("files").length())

        // A cancelled picker makes the call fail with the message "Error".
        val cancelled = page.pick { it.setResult(Activity.RESULT_CANCELED); it.finish() }
        assertEquals(false to "Error", cancelled.getBoolean("success") to cancelled.getJSONObject("error").getString("message"))
    }
}
