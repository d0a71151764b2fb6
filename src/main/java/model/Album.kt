/*
 * Collects the media items of one album as they are added and serves them through sourceList.
 */
package model

/**
 * A named group of media: one bucket, or a header ("all media", photos, videos) with id 0.
 * [showsCamera] is set for the "all media" header, whose grid starts with the camera tile.
 */
class Album(
    val id: Int,
    val name: String,
    val cover: MediaItem,
    val showsCamera: Boolean = false
) : PreparedMedia() {
    val items: MutableList<MediaItem> = ArrayList()

    fun addItem(item: MediaItem) {
        items.add(item)
    }

    override fun requiresCamera(): Boolean = showsCamera

    /**
     * The live list, not a copy, so items added later show up.
     */
    override fun sourceList(): Collection<MediaItem> = items
}
