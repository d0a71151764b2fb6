/*
 * Holds the state for picking a video's output quality. loadVideo records the video's id, path and
 * info and grabs a frame in the background; it must run before loadQuality, since path and
 * videoInformation are lateinit. loadQuality either publishes the original path or runs
 * MediaEditor compression, turning its result stream into loading, progress and path LiveData.
 * Frame extraction uses viewModelScope on IO, while compression uses a private supervisor scope on
 * Default. cancelLoading and onCleared stop that work and free the editor and the retriever.
 */
package app.videothumb

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import media.edit.MediaEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import model.MediaItem
import model.VideoInfo
import result.EditResult

class ThumbnailViewModel : ViewModel() {

    /**
     * Being a SupervisorJob, one failed compression does not cancel the scope for later runs;
     * onCleared cancels it.
     */
    private val supervisorJob: Job = SupervisorJob()
    private val scope =
            CoroutineScope(Dispatchers.Default + supervisorJob)
    private var loadJob: Job? = null

    private val _loading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _loading

    private val _progress = MutableLiveData<Int>()
    val progress: LiveData<Int> = _progress

    private val _path = MutableLiveData<String?>()
    val pathLiveData: LiveData<String?> = _path

    lateinit var videoInformation: VideoInfo
    lateinit var path: String
    /**
     * Stays -1 until loadVideo runs.
     */
    var videoId: Int = -1
        private set
    var resultMediaId: Int = 0
    var frame: Bitmap? = null

    private val editor = MediaEditor()
    /**
     * One retriever is shared by every frame extraction. onCleared also reads it, so it gets
     * created there if no frame was ever extracted.
     */
    private val retriever by lazy {
        createRetriever()
    }

    fun loadVideo(video: MediaItem) {
        videoId = video.id
        path = video.path
        // Throws if the item carries no video info.
        videoInformation = video.videoInfo!!
        extractFrameAt(0)
    }

    private fun extractFrameAt(ms: Long) {
        // frame is a plain field set from an IO thread, so nothing observes the change.
        viewModelScope.launch(Dispatchers.IO) {
            retriever.setDataSource(path)
            // getFrameAtTime takes microseconds; 0 means the start of the video.
            frame = retriever.getFrameAtTime(ms)
        }
    }

    private fun createRetriever() = MediaMetadataRetriever()

    override fun onCleared() {
        // Stops the compression run first, then the whole private scope, then frees the retriever.
        cancelLoading()
        supervisorJob.cancel()
        retriever.release()
        super.onCleared()
    }

    fun loadQuality(index: Int, context: Context) {
        // Selecting first makes isOriginal reflect the new choice.
        videoInformation.select(index)
        // Assigning loadJob replaces any earlier handle, so cancelLoading can only reach the
        // latest run; the earlier run is cancelled and awaited before this one starts, so it
        // cannot keep editing or post a stale path after this one.
        val previous = loadJob
        loadJob = scope.launch {
            previous?.cancelAndJoin()
            if (videoInformation.isOriginal()) {
                _loading.postValue(false)
                _path.postValue(path)
                // loadJob is this coroutine here, so this also cancels the current run right after
                // posting.
                cancelLoading()
            } else {
                _loading.postValue(true)
                editor.compressVideo(context, path, videoInformation.width, videoInformation.height, videoInformation.resolutions[index])
                        .onCompletion {
                            _loading.postValue(false)
                        }.collect { result ->
                            when (result) {
                                is EditResult.Start -> {
                                    _loading.postValue(true)
                                }
                                is EditResult.Progress -> {
                                    _progress.postValue(result.progress.toInt())
                                }
                                is EditResult.Success -> {
                                    _loading.postValue(false)
                                    // A Success without a path posts nothing; this lambda's path
                                    // shadows the property.
                                    result.path?.let { path ->
                                        _path.postValue(path)
                                    }
                                }
                                is EditResult.Finished -> {
                                    _loading.postValue(false)
                                }
                            }
                        }
            }
        }
    }

    /**
     * Only reads info through the editor; no state of this model changes.
     */
    fun probeVideo(path: String, context: Context): VideoInfo {
        return editor.readVideoInfo(context, path)
    }

    fun cancelLoading() {
        // Editor resources are released before the job is cancelled, and loadJob keeps its
        // finished handle.
        editor.releaseResources()
        loadJob?.cancel()
    }
}
