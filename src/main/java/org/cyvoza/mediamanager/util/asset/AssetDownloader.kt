/*
 * Keeps a downloadable masks archive in step with a JSON model saved in AppPreferences, and
 * exposes a shared flag that tells whether the masks are unpacked. syncMasks reads the model and,
 * by its status, either announces existing masks, extracts a finished archive, enqueues a new
 * download or checks the running one through AssetDownloadManager. Download states come back
 * through handleDownloadState. A successful one reaches markDownloadCompleted, which extracts the
 * archive beside itself, deletes it and saves the model as extracted. masksExtracted lives in the
 * companion, so every instance, including each new one from getInstance, shares it.
 */
package org.cyvoza.mediamanager.util.asset

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.cyvoza.mediamanager.util.asset.DownloadInformation.DownloadStatus
import util.AppPreferences
import util.DimensionUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

public class AssetDownloader(private val context: Context) {

    /**
     * Cached per instance only, and getInstance builds a new instance on every call.
     */
    private var assetsDir: File? = null
    private val masksVersion: Byte = 1
    /**
     * Skips unknown keys, and only the init block decodes with it.
     */
    private val json = Json { configureJson() }

    enum class AssetType(val folderName: String) {
        Masks("masks")
    }

    companion object {
        /**
         * Set to true when an existing masks folder is found or when an archive named masks is
         * unpacked. Nothing here sets it back to false.
         */
        private val masksExtracted = MutableStateFlow(false)
        @Suppress("UNCHECKED_CAST")
        private val modelSerializer = AssetDownloadDataModel.`$serializer`.INSTANCE as KSerializer<AssetDownloadDataModel>
        fun masksFlow(): StateFlow<Boolean> = masksExtracted

        fun getInstance(context: Context): AssetDownloader {
            return AssetDownloader(context)
        }
    }

    /**
     * Statuses go from PENDING through COMPLETED_DOWNLOAD to EXTRACTED_ZIP. syncMasks drops a
     * model back to PENDING when the masks folder is missing.
     */
    enum class AssetStatus {
        PENDING, COMPLETED_DOWNLOAD, EXTRACTED_ZIP,
    }

    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
    }

    init {
        // A non-null saved array, even an empty one, leads to commit. Each Masks entry is passed
        // to setAssetDownloadModel in order, and a decode failure is printed before the commit
        // still runs.
        val currentSavedModels = AppPreferences.getInstance(context).getAssetModels()

        if (currentSavedModels != null) {
            try {
                if (currentSavedModels.isNotEmpty()) {
                    val models = json.decodeFromString(ArraySerializer(modelSerializer), currentSavedModels)
                    models.forEach { model ->
                        when (model.typeFile) {
                            AssetType.Masks -> {
                                AppPreferences.getInstance(context).setAssetDownloadModel(
                                    Json.encodeToString(modelSerializer, model)
                                )
                            }
                        }
                    }
                }
            } catch (t: Exception) {
                t.printStackTrace()
            }
            AppPreferences.getInstance(context).commit()
        }
    }

    private fun ensureAssetsDir(): File {
        if (assetsDir == null) {
            // mkdir creates only this last level, so the app directory must already exist.
            assetsDir = File(DimensionUtils.getAppDir(context), "assets").also { dir ->
                if (!dir.exists()) dir.mkdir()
            }
        }

        return assetsDir!!
    }

    private fun findTypeDir(type: AssetType): File? {
        val dir = File(ensureAssetsDir(), type.folderName)
        // A missing folder yields null, so hasMasks is true whenever the masks folder exists, even
        // if it is empty.
        if (dir.exists()) {
            return dir
        }

        return null
    }

    private fun findAssetFile(type: AssetType, filename: String): File? {
        val dir = findTypeDir(type) ?: return null
        return File(dir, filename)
    }

    fun handleDownloadState(info: DownloadInformation, autoPause: Boolean = false) {
        // syncMasks passes autoPause as true, so a failed or pending download it checks is paused.
        // A paused download is resumed, and running or removed ones are left alone.
        when (info.status) {
            DownloadStatus.SUCCESSFUL -> {
                markDownloadCompleted(info.id, info.fileUri.toString())
            }

            DownloadStatus.PAUSED -> {
                AssetDownloadManager(context).resumeDownload(info.id)
            }

            DownloadStatus.FAILED, DownloadStatus.PENDING -> {
                if (autoPause) {
                    AssetDownloadManager(context).pauseDownload(info.id)
                }
            }

            DownloadStatus.RUNNING, DownloadStatus.REMOVED -> {}
        }
    }

    fun hasMasks(): Boolean {
        return findTypeDir(AssetType.Masks) != null
    }

    fun openEmoji(assetPath: String): InputStream {
        val cleanPath = "emojis/$assetPath"
        val assetManager = context.applicationContext.assets
        // AssetManager.open throws IOException when no asset exists at that path.
        return assetManager.open(cleanPath)
    }

    fun getMaskFile(maskPath: String): File? {
        return findAssetFile(AssetType.Masks, maskPath)
    }

    fun syncMasks() {
        // The work runs on the IO dispatcher in a new scope that is not tied to any lifecycle, and
        // every exception is printed and swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val savedModel: String? = AppPreferences.getInstance(context).getAssetDownloadModel()

                // With no saved model, a fresh Masks model is built with this instance's masks
                // version of 1.
                val maskModel: AssetDownloadDataModel = if (savedModel.isNullOrEmpty()) {
                    AssetDownloadDataModel(
                        AssetType.Masks,
                        masksVersion,
                        "https://downloads.example/asset/masks.zip"
                    )
                } else {
                    Json.decodeFromString(modelSerializer, savedModel)
                }

                // Example: a saved COMPLETED_DOWNLOAD model is extracted here and becomes
                // EXTRACTED_ZIP with downloadId -1. It then skips the PENDING branch and is saved
                // as extracted.
                when (maskModel.status) {
                    AssetStatus.EXTRACTED_ZIP -> {
                        // If the state says extracted but the folder is gone, the model resets to
                        // PENDING so the archive is fetched again.
                        // Masks extracted by an earlier run are announced as well.
                        if (hasMasks()) {
                            masksExtracted.value = true
                            return@launch
                        }
                        maskModel.status = AssetStatus.PENDING
                    }

                    AssetStatus.COMPLETED_DOWNLOAD -> extractZip(maskModel)
                    else -> {}
                }

                if (maskModel.status == AssetStatus.PENDING) {
                    val downloadId = maskModel.downloadId
                    // -1 marks a model with no download enqueued, and extractZip resets the id to
                    // -1 after removing the download.
                    if (downloadId == -1) {
                        // The archive lands at assets/masks.zip, so extractZip later unpacks it
                        // into the assets folder, and the name masks raises the flag.
                        val file = File(ensureAssetsDir(), "${maskModel.typeFile.folderName}.zip")

                        val request = AssetDownloadManager.RequestBuilder(
                            -1, maskModel.urlDownload, file
                        )
                            .withTypeDownload()
                            .setAutoRetryMaxAttempts(5)

                        // The new id is saved below. markDownloadCompleted acts only on a download
                        // whose id matches the saved model.
                        maskModel.downloadId = AssetDownloadManager(context).enqueue(request)
                    } else {
                        AssetDownloadManager(context).fetchDownload(
                            downloadId,
                            object : AssetDownloadManager.ResultCallback {
                                override fun onResult(info: DownloadInformation?) {
                                    if (info != null) {
                                        handleDownloadState(info, true)
                                    }
                                }
                            }
                        )
                    }
                }

                // Saved on every path that gets this far, even when nothing changed. Only the
                // extracted case with masks present returns earlier without saving.
                AppPreferences.getInstance(context).setAssetDownloadModel(
                    Json.encodeToString(modelSerializer, maskModel)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun markDownloadCompleted(id: Int, newUri: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val savedModel = AppPreferences.getInstance(context).getAssetDownloadModel()
                // With no saved model, or an id different from the saved one, the download is
                // ignored. Example: a saved id of 7 and a successful id of 7 store the new URI,
                // extract the archive and save the model as EXTRACTED_ZIP with id -1. If
                // extraction throws, nothing is saved and the stored model keeps its earlier
                // state.
                if (savedModel != null) {
                    val maskModel = Json.decodeFromString(modelSerializer, savedModel)

                    if (maskModel.downloadId == id) {
                        maskModel.uriDownloaded = newUri
                        maskModel.status = AssetStatus.COMPLETED_DOWNLOAD

                        extractZip(maskModel)

                        AppPreferences.getInstance(context).setAssetDownloadModel(
                            Json.encodeToString(modelSerializer, maskModel)
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun extractZip(model: AssetDownloadDataModel) {
        // toFile accepts only file URIs and throws on any other scheme.
        val fileUri = Uri.parse(model.uriDownloaded)

        val zipFile = fileUri.toFile()
        val directory = zipFile.parentFile!!
        val zipFileName = zipFile.nameWithoutExtension

        val fis = FileInputStream(zipFile)
        ZipInputStream(BufferedInputStream(fis)).use { zis ->

            var ze: ZipEntry? = zis.nextEntry
            while (ze != null) {
                // Example: an entry named ../x resolves above the target directory and fails the
                // prefix check below. An entry that resolves to the directory itself fails it too.
                val newFile = File(directory, ze.name)

                // Skip entries that would end up outside the target directory
                if (!newFile.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                    ze = zis.nextEntry
                    continue
                }

                if (ze.isDirectory) {
                    newFile.mkdirs()
                } else {
                    // A file entry is copied in 1024-byte chunks until read returns -1 at the end
                    // of that entry.
                    FileOutputStream(newFile).use { fos ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        while (zis.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                        }
                    }
                    zis.closeEntry()

                }

                ze = zis.nextEntry
            }
        }

        // The new status reaches storage only through the caller's later save.
        model.status = AssetStatus.EXTRACTED_ZIP
        zipFile.delete()

        AssetDownloadManager(context).removeDownload(model.downloadId)
        model.downloadId = -1

        // Example: masks.zip gives masks and raises the flag, while any other archive name leaves
        // the flag unchanged.
        if (AssetType.Masks.folderName.equals(zipFileName, ignoreCase = true)) {
            masksExtracted.value = true
        }
    }
}
