package model

/** A grid entry for one media item: its values at the time of mapping and its 1-based selection position (0: not selected). */
data class MediaItemCopy(
    val id: Int,
    val dateAdded: Long,
    val path: String,
    val isPinned: Boolean,
    val isVideo: Boolean,
    val width: Int,
    val height: Int,
    val mimeType: String,
    val videoInfo: VideoInfo?,
    val rotation: Int,
    val mediaType: Int,
    val size: Long,
    val position: Int
)
