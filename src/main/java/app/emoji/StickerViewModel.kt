/*
 * Passes mode and configuration changes from the picker to EmojiRepository and exposes the
 * repository's column count and live data. From creation until it is cleared, it listens to the
 * mask download flow and reloads groups each time the flow emits true.
 */
package app.emoji

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.cyvoza.mediamanager.util.asset.AssetDownloader

class StickerViewModel(private val repository: EmojiRepository) : ViewModel() {

    /**
     * These are getters, so each read returns the repository's current value, not one captured at
     * construction.
     */
    val spanCount get() = repository.columns
    val stickers get() = repository.itemsLiveData
    val loading get() = repository.loadingLiveData

    fun onConfigChanged() {
        repository.refresh()
    }

    fun setMode(newMode: Int) {
        repository.setMode(newMode)
    }

    init {
        // The collection runs in viewModelScope and is cancelled when the ViewModel is cleared.
        // Emissions of false are ignored.
        viewModelScope.launch {
            AssetDownloader.masksFlow().collect {
                if (it) refreshData()
            }
        }
    }

    private fun refreshData() {
        repository.loadGroups()
    }

    class StickerViewModelFactory(private val repository: EmojiRepository) :
        ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only StickerViewModel or a supertype of it can be created. Any other class requested
            // throws IllegalArgumentException.
            if (modelClass.isAssignableFrom(StickerViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return StickerViewModel(repository) as T
            }
            throw IllegalArgumentException("ViewModel Not Found")
        }
    }
}
