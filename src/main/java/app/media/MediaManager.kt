/*
 * A single shared facade that forwards media operations to one lazily created MediaStorage and
 * adds a few steps of its own. Most members delegate directly. loadMediaList fills the storage
 * from MediaRepository albums. importUri turns a path into an id, and serializeMediaPaths chains
 * it with getMedia to build a JSON list. buildSources chooses camera, storage or placeholder
 * sources based on granted permissions, and the edited-file deletions run on the IO dispatcher
 * without being awaited.
 */
package app.media

import android.content.Context
import app.photoedit.camera.CameraManager
import app.media.model.CameraSource
import app.media.model.MediaSource
import app.media.model.NoCameraSource
import app.media.model.NoStorageSource
import app.media.model.toResultModel
import app.permissions.PermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import model.MediaItem
import model.VideoInfo
import org.cyvoza.mediamanager.attachment.data.model.MediaResultModel
import java.io.File

object MediaManager {
    private val managerLazy = lazy { createManager() }

    private fun createManager(): MediaStorage = MediaStorage()

    /**
     * These initializers call getManager() while the object is being initialized, so the storage
     * is created the first time MediaManager is touched. managerLazy must stay declared above
     * them, or it would still be null when they run.
     */
    private val mediaFlow = getManager().getMediaFlow()
    private val statusFlow = getManager().getStatusFlow()

    /**
     * With encodeDefaults set, properties that still hold their default values are written into
     * the JSON rather than omitted.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.encodeDefaults = true
    }

    fun addMedia(media: MediaItem, updateStatus: Boolean = true) =
        getManager().addMedia(media, updateStatus)

    fun removeMedia(id: Int) = getManager().removeMedia(id)

    fun updateMediaPath(id: Int, newPath: String, newVideoInfo: VideoInfo) =
        getManager().updateMediaPath(id, newPath, newVideoInfo)

    fun setMediaPath(id: Int, path: String) = getManager().setMediaPath(id, path)

    fun copyToCache(context: Context, file: File) = getManager().copyToCache(context, file)


    fun getStatusFlow() = statusFlow

    fun getMediaFlow() = mediaFlow

    fun getManager(): MediaStorage {
        return managerLazy.value
    }

    fun hasMedia(id: Int): Boolean {
        return getManager().hasMedia(id)
    }

    fun getMedia(id: Int): MediaItem? = getManager().getMedia(id)

    fun getAllMedia(): Array<MediaItem> {
        return getManager().getAllMedia()
    }

    // Loads the albums, stores them and emits the loaded items.
    suspend fun loadMediaList(context: Context) = flow {
        // Nothing runs until the returned flow is collected. The storage's current query controls
        // what loadAlbums fetches, and setMediaList runs before emit, so collectors only ever see
        // items the storage already holds.
        val result = MediaRepository.INSTANCE.loadAlbums(context, getManager().query)
        getManager().setMediaList(result)
        emit(result.getItems())
    }

    /**
     * Returns -1 when the repository finds no match. Sources are restored only for ids the storage
     * does not already hold, so importing the same path again skips that step.
     */
    fun importUri(filePath: String, isVideo: Boolean, context: Context): Int {
        val pair = MediaRepository.INSTANCE
            .findMediaByPath(context.applicationContext, filePath, isVideo) ?: return -1
        if (!hasMedia(pair.first)) {
            restoreSources(pair.second)
        }
        return pair.first
    }

    fun serializeMediaPaths(mediaPaths: List<String>, isVideo: Boolean, context: Context): String {
        // Paths that resolve to -1 or to an id getMedia cannot find are dropped. For example,
        // three paths with one unmatched produce a two-element list.
        val medias = mediaPaths.mapNotNull {
            getMedia(importUri(it, isVideo, context))?.toResultModel()
        }
        val json = Json { configureJson(this) }
        // Any encoding exception is swallowed, and a fixed fallback string is returned instead of
        // the error propagating to the caller.
        return try {
            json.encodeToString(ListSerializer(MediaResultModel.Serializer.INSTANCE as KSerializer<MediaResultModel>), medias)
        } catch (e: Exception) {
            ""
        }
    }

    fun deleteEditedFile(context: Context, path: String) {
        // Each call starts a new scope and discards the Job, so callers cannot wait for or cancel
        // the deletion.
        CoroutineScope(Dispatchers.IO).launch {
            MediaRepository.INSTANCE.deleteEditedFile(context, path)
        }
    }

    fun deleteAllEditedFiles(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            MediaRepository.INSTANCE.deleteAllEditedFiles(context)
        }
    }

    fun reset() {
        getManager().reset()
    }

    fun setPinned(id: Int, value: Boolean) {
        getManager().setPinned(id, value)
    }

    fun restoreSources(sources: MediaSource?) {
        getManager().restoreSources(sources)
    }

    fun updateVideoInfo(id: Int, info: VideoInfo) {
        return getManager().updateVideoInfo(id, info)
    }

    /**
     * The camera entry, if any, comes first, followed by the storage sources or NoStorageSource.
     * For example, camera required and granted with storage denied gives [CameraSource,
     * NoStorageSource]. Null sources with storage granted gives an empty list.
     */
    fun buildSources(context: Context, sources: MediaSource?): List<MediaSource> {
        val sourceList = mutableListOf<MediaSource>()
        if (sources?.requiresCamera() == true) {
            if (PermissionHelper.companion.hasCameraPermission(context.applicationContext)) {
                // The camera is initialized only when it is not already ready, and this happens
                // before CameraSource is added.
                if (!CameraManager.getInstance().isReady()) {
                    CameraManager.getInstance().initialize(null, context)
                }
                sourceList.add(CameraSource())
            } else sourceList.add(NoCameraSource())
        }
        if (PermissionHelper.companion.hasStoragePermission(context.applicationContext)) {
            if (sources != null) {
                sourceList.addAll(sources.sourceList())
            }
        } else {
            sourceList.add(NoStorageSource())
        }
        return sourceList.toList()
    }
}
