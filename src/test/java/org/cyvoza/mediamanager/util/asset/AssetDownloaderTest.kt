/*
 * Robolectric tests for AssetDownloader's mask archive, driven through the JSON asset model it
 * keeps in AppPreferences. A local JDK HttpServer serves a zip built in memory, and the generated
 * serializer reads and writes the model. Each test triggers a sync or a download state, then polls
 * the stored model or masksFlow while idling the main looper, because the download and extraction
 * finish on other threads. Afterwards the tests check the files under filesDir/assets, the model's
 * status and downloadId, and the masks flag.
 */
package org.cyvoza.mediamanager.util.asset

import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.AppPreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AssetDownloaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, read back later from server.address. JUnit makes
     * a new instance for each test, so each test has its own server, stopped in stop().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Suppress("UNCHECKED_CAST")
    private val modelSerializer = AssetDownloadDataModel.`$serializer`.INSTANCE as KSerializer<AssetDownloadDataModel>

    /**
     * Names ending in "/" become directory entries with no data; every other entry holds its own
     * name as bytes. For example, "masks/1/10.png" is an entry of 14 bytes.
     */
    private fun zip(vararg entries: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { name ->
                zip.putNextEntry(ZipEntry(name))
                if (!name.endsWith("/")) zip.write(name.toByteArray())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun syncMasksDownloadsTheArchiveFromTheStoredModelAndExtractsItInsideAssets() {
        // The last entry points one level above the archive root; the assertions check that it
        // lands neither in assets nor in filesDir.
        val body = zip("masks/", "masks/1/", "masks/1/10.png", "masks/2/", "masks/2/20.png", "../escaped.png")
        server.createContext("/masks.zip") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The stored asset model is the setting that names the server.
        val url = "http://127.0.0.1:${server.address.port}/masks.zip"
        store(AssetDownloadDataModel(AssetDownloader.AssetType.Masks, 1, url))
        val downloader = AssetDownloader.getInstance(app)
        // The test starts with an empty filesDir, so no masks exist yet.
        assertFalse(downloader.hasMasks())

        downloader.syncMasks()
        waitFor { storedModel().status == AssetDownloader.AssetStatus.EXTRACTED_ZIP }

        assertTrue(AssetDownloader.masksFlow().value)
        assertTrue(downloader.hasMasks())
        assertEquals(listOf("10.png"), downloader.getMaskFile("1")!!.list()!!.toList())
        assertTrue(File(downloader.getMaskFile("2"), "20.png").exists())
        val assetsDir = File(app.filesDir, "assets")
        // After extraction the downloaded archive itself is gone from assets.
        assertFalse(File(assetsDir, "masks.zip").exists())
        assertFalse(File(app.filesDir, "escaped.png").exists())
        // The model ends extracted, with its download id cleared for a later fetch.
        assertEquals(-1, storedModel().downloadId)
    }

    /**
     * The !! fails if no model has been stored.
     */
    private fun storedModel() = Json.decodeFromString(modelSerializer, AppPreferences.getInstance(app).getAssetDownloadModel()!!)

    private fun store(model: AssetDownloadDataModel) =
        AppPreferences.getInstance(app).setAssetDownloadModel(Json.encodeToString(modelSerializer, model))

    /**
     * Unlike until() in the activity tests, this gives up silently after 20 s, so a timeout shows
     * up as a failed assertion afterwards. The sleep gives the download and extraction threads
     * time to move forward.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aFinishedDownloadIsExtractedFromItsFileUriWithoutAnErrorMessage() {
        val assetsDir = File(app.filesDir, "assets").apply { mkdirs() }
        val archive = File(assetsDir, "masks.zip").apply { writeBytes(zip("masks/", "masks/3/", "masks/3/30.png")) }
        // downloadId 7 matches the id of the DownloadInformation below, tying this finished
        // download to the stored model.
        store(AssetDownloadDataModel(AssetDownloader.AssetType.Masks, 1, "http://127.0.0.1/masks.zip").apply { downloadId = 7 })
        val info = DownloadInformation(7, DownloadInformation.DownloadStatus.SUCCESSFUL, null, 0, 100, 1L)
        // A file: Uri points at the archive already written to assets, so no server is needed.
        info.setFileUri(Uri.fromFile(archive))

        AssetDownloader.getInstance(app).handleDownloadState(info)
        waitFor { storedModel().status == AssetDownloader.AssetStatus.EXTRACTED_ZIP }

        assertEquals(AssetDownloader.AssetStatus.EXTRACTED_ZIP, storedModel().status)
        assertTrue(File(AssetDownloader.getInstance(app).getMaskFile("3"), "30.png").exists())
    }

    @Test
    fun masksExtractedByAnEarlierRunAreAnnouncedOnSync() {
        // Earlier extracted output is already on disk and the model is marked EXTRACTED_ZIP; the
        // sync is expected to leave that status as it is.
        File(app.filesDir, "assets/masks/1").mkdirs()
        store(AssetDownloadDataModel(AssetDownloader.AssetType.Masks, 1, "http://127.0.0.1/masks.zip").apply {
            status = AssetDownloader.AssetStatus.EXTRACTED_ZIP
        })
        // A new run: the flag that lives for the process starts false.
        (AssetDownloader.masksFlow() as MutableStateFlow<Boolean>).value = false

        AssetDownloader.getInstance(app).syncMasks()
        // Waiting on the flag rather than the status, since the status is EXTRACTED_ZIP from the
        // start.
        waitFor { AssetDownloader.masksFlow().value }

        assertTrue(AssetDownloader.masksFlow().value)
        assertEquals(AssetDownloader.AssetStatus.EXTRACTED_ZIP, storedModel().status)
    }
}
