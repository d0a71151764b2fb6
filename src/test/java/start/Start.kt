/*
 * Boots the app under Robolectric and records what its first two windows show. It grants every
 * permission the screens ask for, seeds the media store, names a WebView package, then builds the
 * launcher activity named by the manifest's launch intent. After that it builds the picker with a
 * pick intent. Each activity goes to show(), which settles, writes an indented dump of the view
 * tree, and in native graphics mode also draws the window to a PNG.
 */
package start

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.cyvoza.mediamanager.AttachmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowWebView
import java.io.File

/**
 * The start (no test; surefire runs it only with -Dstart: see README): the launcher activity as
 * Android starts it, then AttachmentActivity in pick mode with the extras that
 * Prisalor.openMediaPicker sends, over the media store stand-in seeded with real files. Each
 * window's view tree goes to target/start/<name>.txt and, in native graphics mode, its picture to
 * target/start/<name>.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class Start {
    /**
     * A path relative to the working directory the run starts in.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        MediaSeed.register()
        MediaSeed.seed(app)

        // Sets the package that WebView.getCurrentWebViewPackage reports under Robolectric.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" })
        // The !! fails if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        show("MainActivity", Robolectric.buildActivity(launcher, launch).setup().get())

        show("AttachmentActivity-pick", Robolectric.buildActivity(AttachmentActivity::class.java, MediaSeed.pickIntent(app, "image", 3)).setup().get())
    }

    /** Lets the main looper and the workers it waits on settle, then writes the window. */
    private fun show(name: String, activity: Activity) {
        MediaSeed.settle()
        val root = activity.window.decorView
        File(out, "$name.txt").writeText(StringBuilder().also { tree(root, "", it) }.toString())
        // Only native graphics draws real pixels; the width check skips windows not yet laid out,
        // since createBitmap rejects a zero width.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE && root.width > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("start: $name -> ${File(out, name).absolutePath}.*")
    }

    private fun tree(view: View, indent: String, sb: StringBuilder) {
        // Ids that are not positive print as "-"; an id with no resource entry name falls back to
        // "#" and its number.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("#${view.id}") else "-"
        // GONE, and any other value, prints as "gone".
        val visibility = when (view.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
        sb.append(indent).append(view.javaClass.name).append(" id=").append(id).append(' ').append(visibility)
            .append(" ${view.width}x${view.height}")
        if (view is TextView && view.text.isNotEmpty()) sb.append(" text=\"").append(view.text).append('"')
        if (view is WebView) sb.append(" url=").append(view.url)
        if (view.contentDescription != null) sb.append(" desc=\"").append(view.contentDescription).append('"')
        sb.append('\n')
        // Children are dumped recursively, two more spaces of indent per level.
        if (view is ViewGroup) for (i in 0 until view.childCount) tree(view.getChildAt(i), "$indent  ", sb)
    }
}
