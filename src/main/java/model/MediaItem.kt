/*
 * One media store row. Its MIME type is resolved once, at construction, so a later change of path
 * leaves it as it was; the media type is derived from isVideo on every read.
 */
package model

import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.media.model.MediaSource
import java.io.File

/**
 * One image or video row of the media store. [rotation] is the image orientation in degrees,
 * [duration] the video length in whole seconds. [path] changes when the item is edited.
 */
class MediaItem(
    val bucketId: Int,
    val id: Int,
    val dateAdded: Long,
    var path: String,
    val isVideo: Boolean,
    val isGif: Boolean,
    val rotation: Int,
    val duration: Int,
    mimeType: String? = null,
    var videoInfo: VideoInfo? = null,
    val width: Int,
    val height: Int,
    val size: Long
) : MediaSource {
    /** The given type, else the one of the file's extension, else a generic one for the kind. */
    val mimeType: String = mimeType
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase())
        ?: if (isVideo) "video/*" else "image/*"

    /**
     * Only the video or image type of the media store's files table is ever returned.
     */
    val mediaType: Int
        get() = if (isVideo) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE

    var isPinned: Boolean = false

    /** True once [path] points at an edited copy instead of the store's file. */
    var isEdited: Boolean = false
}
