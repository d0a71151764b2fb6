package app.videothumb

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import result.EditResult
import media.edit.MediaEditor
import model.MediaItem
import model.VideoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class EditViewModel : ViewModel() {
    private val doneState = MutableLiveData<Boolean>()
    val doneLive: LiveData<Boolean> = doneState
    private val processedState = MutableLiveData<EditResult>()
    val processedLive: LiveData<EditResult> = processedState
    val loadingState = MutableStateFlow(false)
    private val savedState = MutableLiveData<Boolean>()
    val savedLive: LiveData<Boolean> = savedState
    private val mediaEntry = MutableLiveData<MediaItem>()
    val media: LiveData<MediaItem> = mediaEntry
    private val editor = MediaEditor()
    private var job: Job? = null
    var muted = false
    var startFraction = 0f
    var endFraction = 1.0f

    /**
     * Does nothing when there is no media or the media has no VideoInfo.
     */
    private suspend fun applyEditing(context: Context) {
        mediaEntry.value?.let { item ->
            item.videoInfo?.let { info ->
                loadingState.value = true
                // These writes change the item's own VideoInfo, so the editor and anyone else
                // holding the item see the current trim range.
                info.startFraction = startFraction
                info.endFraction = endFraction
                // Passes the inverse of muted. Each result is forwarded as it arrives, and
                // this call returns only once the edit flow completes.
                editor.editMedia(item, !muted, context).collect { result ->
                    withContext(Dispatchers.Main) {
                        processedState.value = result
                    }
                }
            }
        }
    }

    fun addMedia(media: MediaItem) {
        mediaEntry.value = media
    }

    fun cancelEditing() {
        job?.cancel()
        // A cancelled edit sends no result, so loading is cleared here, or a recreated screen
        // would stay loading.
        loadingState.value = false
        editor.releaseResources()
    }

    fun launchSaveForBack(context: Context) {
        // doneState is still set to true even when applyEditing had no media to edit.
        job = viewModelScope.launch(Dispatchers.Default) {
            applyEditing(context)
            withContext(Dispatchers.Main) {
                doneState.value = true
            }
        }
    }

    fun launchSave(context: Context) {
        job = viewModelScope.launch(Dispatchers.Default) {
            applyEditing(context)
            withContext(Dispatchers.Main) {
                savedState.value = true
            }
        }
    }

    fun loadVideoInfo(path: String, context: Context): VideoInfo = editor.readVideoInfo(context, path)
}
