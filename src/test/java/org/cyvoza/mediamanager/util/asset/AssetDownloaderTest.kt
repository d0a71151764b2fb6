package org.cyvoza.mediamanager.util.asset

import android.os.Looper
import com.sun.net.httpserver.HttpServer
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
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Suppress("UNCHECKED_CAST")
    private val modelSerializer = AssetDownloadDataModel.`$serializer`.INSTANCE as KSerializer<AssetDownloadDataModel>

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
        val body = zip("masks/", "masks/1/", "masks/1/10.png", "masks/2/", "masks/2/20.png", "../escaped.png")
        server.createContext("/masks.zip") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The stored asset model is the setting that names the server.
        val url = "http://127.0.0.1:${server.address.port}/masks.zip"
        AppPreferences.getInstance(app).setAssetDownloadModel(
            Json.encodeToString(modelSerializer, AssetDownloadDataModel(AssetDownloader.AssetType.Masks, 1, url))
        )
        val downloader = AssetDownloader.getInstance(app)
        assertFalse(downloader.hasMasks())

        downloader.syncMasks()
        fun storedModel() = Json.decodeFromString(modelSerializer, AppPreferences.getInstance(app).getAssetDownloadModel()!!)
        val deadline = System.currentTimeMillis() + 20_000
        while (storedModel().status != AssetDownloader.AssetStatus.EXTRACTED_ZIP && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertTrue(AssetDownloader.masksFlow().value)
        assertTrue(downloader.hasMasks())
        assertEquals(listOf("10.png"), downloader.getMaskFile("1")!!.list()!!.toList())
        assertTrue(File(downloader.getMaskFile("2"), "20.png").exists())
        val assetsDir = File(app.filesDir, "assets")
        assertFalse(File(assetsDir, "masks.zip").exists())
        assertFalse(File(app.filesDir, "escaped.png").exists())
        // The model ends extracted, with its download id cleared for a later fetch.
        assertEquals(-1, storedModel().downloadId)
    }
}
