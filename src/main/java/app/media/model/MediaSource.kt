/*
 * Defines the kinds of grid entries. A single entry uses the default methods, so it stands for
 * itself and needs no camera tile, and the three tile classes carry no data. toResultModel turns
 * an item into a result with its path, that path as a file URI, and its mime type.
 */
package app.media.model

import android.net.Uri
import model.MediaItem
import org.cyvoza.mediamanager.attachment.data.model.MediaResultModel
import java.io.File

/** One entry of the picker grid, or an album whose entries fill the grid. */
interface MediaSource {
    /** True when the grid built from this source starts with the camera tile. */
    fun requiresCamera(): Boolean = false

    /** The grid entries this source stands for; a single item stands for itself. */
    fun sourceList(): Collection<MediaSource> = listOf(this)
}

/** The camera tile, shown when the camera permission is held. */
class CameraSource : MediaSource

/** The tile shown in place of the camera when its permission is missing. */
class NoCameraSource : MediaSource

/** The tile shown when the storage permission is missing. */
class NoStorageSource : MediaSource

fun MediaItem.toResultModel(): MediaResultModel =
    MediaResultModel(path, Uri.fromFile(File(path)).toString(), mimeType)
