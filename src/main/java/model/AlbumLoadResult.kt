/*
 * Holds what one album load produced; getItems gives the dropdown entries as a new list.
 */
package model

/** The albums of one load: [albums] is the dropdown list (camera bucket and headers first). */
class AlbumLoadResult(
    val albums: ArrayList<Album>,
    val photoAlbums: ArrayList<Album>,
    val videoAlbums: ArrayList<Album>,
    val cameraBucket: String?,
    val allHeader: Album?,
    val photosHeader: Album?,
    val videosHeader: Album?
) {
    /**
     * A new list on each call, so changing it leaves albums as it is.
     */
    fun getItems(): ArrayList<PreparedMedia> = ArrayList(albums)
}
