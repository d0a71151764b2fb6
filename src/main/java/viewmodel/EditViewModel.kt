package viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.media.MediaManager
import kotlinx.coroutines.flow.map
import model.MediaItem

/**
 * The photo edit screen's view of the picker's state in MediaManager: items by id, the selection
 * (in the order it was made) and the edited paths.
 */
class EditViewModel : ViewModel() {
    fun getItem(id: Int): MediaItem? = MediaManager.getMedia(id)

    fun isSelected(id: Int): Boolean = MediaManager.hasMedia(id)

    /** Puts the item in the selection; an item already selected keeps its place. */
    fun select(id: Int) {
        getItem(id)?.let { MediaManager.addMedia(it, false) }
    }

    fun setChecked(id: Int, checked: Boolean) {
        if (checked) select(id) else MediaManager.removeMedia(id)
    }

    /** Takes the item out of the selection. */
    fun remove(media: MediaItem) {
        MediaManager.removeMedia(media.id)
    }

    fun getCheckedLiveData(id: Int): LiveData<Boolean> =
        MediaManager.getMediaFlow().map { it.contains(id) }.asLiveData()

    /** The item's 1-based place in the selection, 0 while it is not selected. */
    fun getNumberLiveData(id: Int): LiveData<Int> =
        MediaManager.getMediaFlow().map { it.indexOf(id) + 1 }.asLiveData()

    /** The id of the media at [path] (-1 when it can't be resolved). */
    fun importFile(context: Context, path: String, isVideo: Boolean): Int =
        MediaManager.importUri(path, isVideo, context)

    /** Points the item at its edited file. */
    fun setResultPath(id: Int, path: String) {
        MediaManager.setMediaPath(id, path)
    }
}
