/*
 * Gallery operations such as delete, lookup, import, pinning and path or video-info updates are
 * passed straight to the MediaManager singleton. Its flow of media id lists is also turned into
 * per-item LiveData. ContainsFlow and ItemIndexFlow wrap that flow, and when collected they pass
 * each list to a collector that maps it to membership or a 1-based position. currentMedia and
 * currentPath are the state that cleanupOldFile reads, as its default path and as the file to
 * keep.
 */
package app.videothumb

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.media.MediaManager
import model.MediaItem
import model.VideoInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

class GalleryViewModel : ViewModel() {
    /**
     * Emits one Boolean for every incoming list, so observers get a value on every list change
     * even when membership is unchanged.
     */
    class ContainsCollector(private val collector: FlowCollector<Boolean>, private val mediaId: Int) : FlowCollector<List<Int>> {
        override suspend fun emit(value: List<Int>) {
            collector.emit(value.contains(mediaId))
        }
    }

    class ContainsFlow(private val flow: Flow<List<Int>>, private val mediaId: Int) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            flow.collect(ContainsCollector(collector, mediaId))
        }
    }

    class ItemIndexCollector(private val collector: FlowCollector<Int>, private val mediaId: Int) : FlowCollector<List<Int>> {
        override suspend fun emit(value: List<Int>) {
            // 1-based position of the item; one past the end when it is not in the list
            val index = value.indexOfFirst { it == mediaId } + 1
            // For ids [4, 7, 9], id 7 gives indexOfFirst 1 and so 2, while an absent id gives -1 +
            // 1 = 0, which becomes size + 1 = 4.
            collector.emit(if (index < 1) value.size + 1 else index)
        }
    }

    class ItemIndexFlow(private val flow: Flow<List<Int>>, private val mediaId: Int) : Flow<Int> {
        override suspend fun collect(collector: FlowCollector<Int>) {
            flow.collect(ItemIndexCollector(collector, mediaId))
        }
    }

    var currentMedia: MediaItem? = null
    var currentPath: String? = null

    // Removes the file unless it is the one backing the current media
    fun cleanupOldFile(context: Context, path: String? = currentPath) {
        path?.let {
            File(it).let { file ->
                if (file.exists() && file.path != currentMedia?.path) {
                    // The copy must run before the delete, since it is handed the same file.
                    copyToCache(context, file)
                    file.delete()
                }
            }
        }
    }

    fun deleteMedia(id: Int) {
        MediaManager.removeMedia(id)
    }

    fun findMedia(id: Int): MediaItem? = MediaManager.getMedia(id)

    fun hasMedia(id: Int): Boolean = MediaManager.hasMedia(id)

    fun importFile(filePath: String, isVideo: Boolean, context: Context): Int = MediaManager.importUri(filePath, isVideo, context)

    private fun copyToCache(context: Context, file: File) {
        MediaManager.copyToCache(context, file)
    }

    fun updateFavorite(id: Int, pinned: Boolean) {
        MediaManager.setPinned(id, pinned)
    }

    fun updateMedia(media: MediaItem) {
        MediaManager.addMedia(media, false)
    }

    fun updateVideoInfo(id: Int, info: VideoInfo) {
        MediaManager.updateVideoInfo(id, info)
    }

    fun moveMedia(id: Int, newPath: String, newVideoInfo: VideoInfo) {
        MediaManager.updateMediaPath(id, newPath, newVideoInfo)
    }

    /**
     * Each call wraps the flow anew; asLiveData collects it only while the returned LiveData has
     * active observers.
     */
    fun observeItemIndex(id: Int): LiveData<Int> {
        val flow = MediaManager.getMediaFlow()
        return ItemIndexFlow(flow, id).asLiveData()
    }

    fun observeContains(id: Int): LiveData<Boolean> {
        val flow = MediaManager.getMediaFlow()
        return ContainsFlow(flow, id).asLiveData()
    }
}
