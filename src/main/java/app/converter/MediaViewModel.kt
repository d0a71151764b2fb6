/*
 * Backs a media picker by joining the loaded albums with the selection that MediaManager holds,
 * and turns the chosen files into a list of paths. loadMedia collects albums into mediaList and
 * prepares the selected one, whose built sources go into mediaFlow. combinedItems joins those
 * sources with the selection to tag each MediaItem with its place in the selection. paths is
 * filled either by addSelectedPaths or by scanMediaForHeic, which reports progress through
 * statusData, and getResultJson serializes whatever paths holds when it is called.
 */
package app.converter

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.media.MediaManager
import model.MediaItem
import model.MediaItemCopy
import model.PreparedMedia
import imagedecode.GlideFileDecoder
import imagedecode.ImageConverter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import util.DimensionUtils

/**
 * ViewModel holding the media list, the selection and the HEIC conversion state.
 * **/
class MediaViewModel(application: Application) : AndroidViewModel(application) {
    private val mediaList = MutableLiveData<ArrayList<PreparedMedia>>()
    val mediaListData: LiveData<ArrayList<PreparedMedia>> = mediaList
    private val mediaFlow = MutableStateFlow<List<Any>>(emptyList())

    val combinedItems = combine(
        mediaFlow,
        MediaManager.getMediaFlow(),
        MediaManager.getStatusFlow()
    ) { streams ->
        val media = streams[0] as List<Any>
        // The second stream is used as the ordered list of selected media ids, so its order
        // decides each item's position.
        val selectedMedia = streams[1] as List<Int>
        media.map {
            if (it is MediaItem) {
                // indexOf gives -1 for an unselected id, so the result is 0 for unselected items;
                // an id at index 2 gets position 3.
                val position = selectedMedia.indexOf(it.id) +1
                MediaItemCopy(
                    it.id,
                    it.dateAdded,
                    getMedia(it.id)?.path ?: it.path,
                    it.isPinned,
                    it.isVideo,
                    it.width,
                    it.height,
                    it.mimeType,
                    it.videoInfo,
                    it.rotation,
                    it.mediaType,
                    it.size,
                    position
                )
            } else it
        }
    }.asLiveData()

    private val convertingFlow = MutableStateFlow(false)

    val selectedCount = MediaManager.getMediaFlow().map {mediaList ->
        mediaList.size
    }.asLiveData()

    /**
     * True only while the selection is non-empty and the converting flag is set.
     */
    val enableButton = combine(MediaManager.getMediaFlow(), convertingFlow){ list, converting ->
        list.isNotEmpty() && converting
    }.asLiveData()

    /**
     * Shared by addSelectedPaths, scanMediaForHeic and getResultJson; both fillers append to it
     * without removing earlier entries.
     */
    val paths = mutableListOf<String>()

    private val status = MutableLiveData<String>("idle")
    val statusData: LiveData<String> = status

    private fun getAppContext(): Context = getApplication<Application>().applicationContext

    var converting: Boolean = false


    /**
     * Converts a HEIC file to JPEG in [outputDirectory]; returns the new path, or null on failure.
     */
    private suspend fun convertHeicInternal(path: String, outputDirectory: File): String? {
        return try {
            val result = ImageConverter
                .create(getAppContext())
                .fromPath(path)
                .setDecoder(GlideFileDecoder(getAppContext()))
                .setFormat(ImageConverter.OutputFormat.JpegFormat)
                .fromDirectory(outputDirectory)
                .convert()
            // Any exception from the converter is caught below, so a failed conversion yields null
            // and the caller leaves that file out of paths.
            result[ImageConverter.IMAGE_PATH] as String?
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private val supportedExtensions = listOf("jpg", "jpeg", "png", "gif")
    }

    fun loadMedia(context: Context) {
        viewModelScope.launch(Dispatchers.Main) {
            // Each emission replaces the album list and prepares the first album marked selected,
            // or null when none is marked.
            MediaManager.loadMediaList(context).collect { value ->
                mediaList.postValue(value)
                val selectedAlbum = value.find { it.isSelected }
                prepareMedia(selectedAlbum)
            }
        }
    }

    fun prepareMediaAt(index: Int) {
        viewModelScope.launch(Dispatchers.Main) {
            // A null album list does nothing; an index outside the list throws from get.
            mediaList.value?.get(index)?.let { prepareMedia(it) }
        }
    }

    fun setQuery(value: String) {
        MediaManager.getManager().query = value
    }

    fun setConvertingFlag(flag: Boolean = true) {
        viewModelScope.launch {
            convertingFlow.emit(flag)
        }
    }

    /**
     * Resets the media manager when the view model is cleared.
     * **/
    override fun onCleared() {
        MediaManager.reset()
        super.onCleared()
    }

    fun removeMedia(media: MediaItem) {
        MediaManager.removeMedia(media.id)
    }

    /**
     * Adds the paths of all media to [paths].
     * **/
    fun addSelectedPaths() {
        paths.apply {
            addAll(getAllMedia().map { it.path })
        }
    }

    /**
     * Converts HEIC files to JPG; JPG, JPEG, PNG and GIF paths are kept as they are.
     */
    fun scanMediaForHeic() {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this runs on the IO dispatcher; observers see "loading"
            // and then "finish".
            status.postValue("loading")
            val inFiles = getAllMedia().map { it.path }
            // The !! below is reached only for HEIC files, so a null cache directory throws only
            // when such a file is present.
            val cacheDir = DimensionUtils.getHeicCacheDir(getAppContext())
            inFiles.forEach { inFile ->
                val ext = File(inFile).extension.lowercase()
                // The extension is lowercased first, so "a.HEIC" is converted too; extensions in
                // neither branch are not added.
                if (ext == "heic") {
                    convertHeicInternal(inFile, cacheDir!!)?.let { paths.add(it) }
                } else if (supportedExtensions.contains(ext)) paths.add(inFile)
            }
            status.postValue("finish")
        }
    }

    fun getMedia(id: Int) = MediaManager.getMedia(id)

    fun getAllMedia(): Array<MediaItem> = MediaManager.getAllMedia()

    private fun prepareMedia(album: PreparedMedia?) {
        // Sources are restored synchronously before the build runs in the coroutine, so
        // buildSources sees the restored state.
        MediaManager.restoreSources(album)
        viewModelScope.launch {
            mediaFlow.emit(MediaManager.buildSources(getAppContext(), album))
        }
    }

    fun getResultJson(isVideo: Boolean, context: Context): String {
        // The result reflects only the paths gathered so far; running it before scanMediaForHeic
        // has posted "finish" can miss converted files.
        return MediaManager.serializeMediaPaths(paths, isVideo, context)
    }
}
