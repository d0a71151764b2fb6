/*
 * Item objects are shared: the same MediaItem can sit in both maps. Path, info and pin updates
 * change it in place, so both maps and every outside holder see the new values. Each mutation that
 * changes something ends in changed(), which republishes the selection order and bumps the
 * counter. Album loads go through setMediaList, which only adds unseen ids to known, so an edited
 * item keeps its edits across reloads.
 */
package app.media

import android.content.Context
import app.media.model.MediaSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.AlbumLoadResult
import model.MediaItem
import model.PreparedMedia
import model.VideoInfo
import java.io.File

/**
 * The picker's state behind MediaManager: the last album load, every media item seen by id, the
 * selection in the order it was made, and the query ("image" or "video") the albums are loaded for.
 * [getMediaFlow] emits the selected ids in order; [getStatusFlow] emits a new count whenever an
 * item's selection, path, info or pin changes. reset() clears the state and keeps both flows.
 */
class MediaStorage {
    private val known = HashMap<Int, MediaItem>()
    /**
     * Insertion-ordered, so keys come out in the order items were selected; putting an id that is
     * already there keeps its place.
     */
    private val selected = LinkedHashMap<Int, MediaItem>()
    private var result: AlbumLoadResult? = null
    private val mediaFlow = MutableStateFlow<List<Int>>(emptyList())
    private val statusFlow = MutableStateFlow(0)

    var query: String = "image"

    fun getMediaFlow(): StateFlow<List<Int>> = mediaFlow

    fun getStatusFlow(): StateFlow<Int> = statusFlow

    private fun changed() {
        mediaFlow.value = selected.keys.toList()
        // A StateFlow skips a value equal to the current one, so the counter rises on every call
        // to force an emission even when the id list is unchanged.
        statusFlow.value = statusFlow.value + 1
    }

    /** With [updateStatus] the item's selection is flipped; without, it is put in the selection (added or replaced in place). */
    fun addMedia(media: MediaItem, updateStatus: Boolean) {
        known[media.id] = media
        // With ids 3 and 7 selected, addMedia(item 3, true) leaves [7], while addMedia(item 3,
        // false) keeps [3, 7] with the new object at 3.
        if (updateStatus && selected.containsKey(media.id)) {
            selected.remove(media.id)
        } else {
            selected[media.id] = media
        }
        changed()
    }

    fun removeMedia(id: Int) {
        if (selected.remove(id) != null) changed()
    }

    fun updateMediaPath(id: Int, path: String, videoInfo: VideoInfo) {
        val media = getMedia(id) ?: return
        media.path = path
        media.videoInfo = videoInfo
        media.isEdited = true
        changed()
    }

    fun setMediaPath(id: Int, path: String) {
        val media = getMedia(id) ?: return
        media.path = path
        media.isEdited = true
        changed()
    }

    /** Copies [file] into the cache dir and points the items that use it at the copy, so they outlive its deletion. */
    fun copyToCache(context: Context, file: File) {
        // The copy keeps the file's name in the cache dir and overwrites any file already there; a
        // failed copy throws before any item is changed.
        val copy = file.copyTo(File(context.cacheDir, file.name), true)
        val users = (selected.values + known.values).filter { it.path == file.path }
        users.forEach { it.path = copy.path }
        if (users.isNotEmpty()) changed()
    }

    fun hasMedia(id: Int): Boolean = selected.containsKey(id)

    fun getMedia(id: Int): MediaItem? = selected[id] ?: known[id]

    fun getAllMedia(): Array<MediaItem> = selected.values.toTypedArray()

    /** Keeps the album selected before (same id and name), else selects "all media", else the first. */
    fun setMediaList(loaded: AlbumLoadResult) {
        val previous = result?.albums?.find { it.isSelected }
        loaded.albums.forEach { album -> album.items.forEach { known.putIfAbsent(it.id, it) } }
        // If the previously selected album is still loaded it stays selected; if it is gone the
        // header wins, then the first album. With no albums and no header nothing is selected.
        val album = loaded.albums.find { previous != null && it.id == previous.id && it.name == previous.name }
            ?: loaded.allHeader ?: loaded.albums.firstOrNull()
        album?.isSelected = true
        result = loaded
    }

    fun reset() {
        known.clear()
        selected.clear()
        result = null
        changed()
    }

    fun setPinned(id: Int, pinned: Boolean) {
        val media = getMedia(id) ?: return
        media.isPinned = pinned
        changed()
    }

    /** Makes the items of [sources] known by id; a loaded album becomes the selected one. */
    fun restoreSources(sources: MediaSource?) {
        sources ?: return
        sources.sourceList().forEach { if (it is MediaItem) known.putIfAbsent(it.id, it) }
        val albums = result?.albums ?: return
        // Albums are matched by identity, so only an album object from the current result can
        // become selected.
        if (sources is PreparedMedia && albums.any { it === sources }) {
            albums.forEach { it.isSelected = it === sources }
        }
    }

    fun updateVideoInfo(id: Int, info: VideoInfo) {
        val media = getMedia(id) ?: return
        media.videoInfo = info
        changed()
    }
}
