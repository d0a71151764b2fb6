/*
 * Calls each Prisalor method through a WebPage and checks the answer message. The methods covered
 * are signature checking, installer lookup, debugger detection and opening a link in a custom tab.
 * The last is removing edited temp files together with their MediaStore rows. Package state is
 * changed through Robolectric's package manager shadow between calls. The removal test polls,
 * because the files are deleted on a background job.
 */
package com.dallelio.app

import android.content.ContentValues
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import androidx.browser.customtabs.CustomTabsIntent
import com.android.providers.media.MediaProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The "Prisalor" plugin (class Microblog), called as the web page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class PrisalorPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets the tests edit the package's signing info and read what was started.
     */
    private val packageManager = shadowOf(app.packageManager)

    @Test
    fun checkComparesTheAppsSigningCertificate() {
        // SHA-256 of the bytes of "certificate"
        val fingerprint = "03:D6:6D:D0:88:35:C1:CA:3F:12:8C:CE:AC:D1:F3:1A:C9:41:63:09:6B:20:F4:45:AE:84:28:5B:C0:83:2D:72"
        WebPage().use { page ->
            fun check(value: String?) = page.call("Prisalor", "check", JSONObject().putOpt("value", value))
                .getJSONObject("data").getString("value")

            assertEquals("unknown", check(fingerprint)) // the package carries no certificate
            // Gives the package one signature whose bytes are "certificate", so the plugin now has
            // a certificate to compare with.
            packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo =
                SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("certificate".toByteArray()))) }
            // The matching fingerprint is reported as "valid".
            assertEquals("valid", check(fingerprint))
            // A well-formed value that does not match (32 zero bytes as 64 hex digits) is
            // "invalid".
            assertEquals("invalid", check("00".repeat(32)))
            // putOpt leaves out a null value, so the call carries no "value" at all.
            assertEquals("unknown", check(null))
        }
    }

    @Test
    fun getInstallerPackageNameTellsTheInstallerOrNothing() = WebPage().use { page ->
        assertFalse(page.call("Prisalor", "getInstallerPackageName").getJSONObject("data").has("packageName"))
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        assertEquals("com.android.vending",
            page.call("Prisalor", "getInstallerPackageName").getJSONObject("data").getString("packageName"))
    }

    /**
     * Under Robolectric no debugger is attached, so the value is false.
     */
    @Test
    fun isDebuggingIsFalseWithoutADebugger() = WebPage().use { page ->
        assertEquals(false, page.call("Prisalor", "isDebugging").getJSONObject("data").getBoolean("value"))
    }

    @Test
    fun openLinkOpensACustomTabOrRejectsWithoutUrl() = WebPage().use { page ->
        val answer = page.call("Prisalor", "openLink",
            JSONObject().put("url", "https://example.org/a").put("colorScheme", "dark").put("toolbarColor", "#ff0000"))
        assertEquals(true, answer.getBoolean("success"))
        // The custom tab is started as an ACTION_VIEW intent carrying the Custom Tabs extras.
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/a", intent.dataString)
        assertEquals(true, intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(CustomTabsIntent.COLOR_SCHEME_DARK, intent.getIntExtra(CustomTabsIntent.EXTRA_COLOR_SCHEME, -1))
        // The "#ff0000" option becomes Color.RED in the toolbar color extra.
        assertEquals(Color.RED, intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))

        // Without a url, the call is rejected even though other options are present.
        val rejected = page.call("Prisalor", "openLink", JSONObject().put("colorScheme", "light"))
        assertEquals(false, rejected.getBoolean("success"))
        assertEquals("url is required", rejected.getJSONObject("error").getString("message"))
    }

    @Test
    fun removeMediPickerTempFilesDeletesEditedFilesAndTheirMediaStoreRows() = WebPage().use { page ->
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val folder = app.getString(R.string.app_name)
        // Creates the parent folders, writes the file and inserts a MediaStore row whose _data is
        // the file's absolute path.
        fun file(dir: String, path: String) = File(Environment.getExternalStoragePublicDirectory(dir), path).apply {
            parentFile!!.mkdirs(); writeText("edited")
            app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply { put("_data", absolutePath) })
        }
        val photo = file(Environment.DIRECTORY_PICTURES, "$folder/EditedPhoto/a.jpg")
        val photo2 = file(Environment.DIRECTORY_PICTURES, "$folder/EditedPhoto/b.jpg")
        val video = file(Environment.DIRECTORY_MOVIES, "$folder/EditedVideo/c.mp4")
        // This file sits directly in the app-name folder, outside EditedPhoto and EditedVideo.
        val outside = file(Environment.DIRECTORY_PICTURES, "$folder/d.jpg")
        // The set of _data paths of all MediaStore file rows.
        fun rows() = app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_data"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        // Expects success, then polls for up to 10 seconds until every file in [gone] and its row
        // have disappeared.
        fun remove(path: String?, vararg gone: File) {
            assertTrue(page.call("Prisalor", "removeMediPickerTempFiles", JSONObject().putOpt("path", path)).getBoolean("success"))
            val deadline = System.currentTimeMillis() + 10_000 // the files go on a background job
            while (gone.any { it.exists() || it.absolutePath in rows() } && System.currentTimeMillis() < deadline) Thread.sleep(20)
            gone.forEach { assertFalse(it.path, it.exists() || it.absolutePath in rows()) }
        }

        remove(photo.absolutePath, photo)
        assertEquals(setOf(photo2, video, outside).map { it.absolutePath }.toSet(), rows())
        // A path outside the edited folders still answers success, but both the file and its row
        // stay.
        remove(outside.absolutePath)
        // With no path, the remaining edited photo and video are removed.
        remove(null, photo2, video)
        assertTrue(outside.exists())
        assertEquals(setOf(outside.absolutePath), rows())
    }
}
