/*
 * Feeds a RecyclerView grid with a mixed list: MediaItemCopy entries become media cells, and the
 * three source objects become colored text tiles. ListAdapter diffs each new list with DIFF, so a
 * media cell is rebound when its item stops being equal, for example when its selection number
 * changes. Binding a video loads its first frame off the main thread in the view model's scope.
 * Taps on a badge go through toggle into the view model or MediaManager, and other taps go
 * straight to the listener.
 */
package app.converter

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.media.MediaManager
import app.media.model.CameraSource
import app.media.model.NoCameraSource
import app.media.model.NoStorageSource
import drawable.DrawableBuilder
import imageloader.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.MediaItemCopy
import org.cyvoza.mediamanager.R
import resources.DrawableIds
import resources.Strings
import util.DimensionUtils
import util.ThemeColors

/**
 * The picker grid: the camera tile (or the tile that asks for the camera), the tile that asks for
 * storage access, and the media of the chosen album. A media cell shows its picture (a video's
 * first frame and length) and a badge with its place in the selection; tapping the badge selects
 * or unselects it, up to [maxCount] items; tapping the picture opens it by its media id.
 */
class MediaGridAdapter(
    private val context: Context,
    private val viewModel: MediaViewModel,
    private val maxCount: Int,
    private val listener: MediaGridListener
) : ListAdapter<Any, MediaGridAdapter.MediaViewHolder>(DIFF) {

    interface MediaGridListener {
        /** The tile that asks for storage and camera access. */
        fun onPermissionTileClick()

        /** The camera tile. */
        fun onCameraTileClick()

        fun onItemClick(mediaId: Int, isVideo: Boolean)
    }

    /**
     * Anything that is not a media item, camera tile or no-camera tile gets the source tile
     * layout, the same as the storage tile.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is MediaItemCopy -> TYPE_MEDIA
        is CameraSource -> TYPE_CAMERA
        is NoCameraSource -> TYPE_NO_CAMERA
        else -> TYPE_NO_STORAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val layout = if (viewType == TYPE_MEDIA) R.layout.picker_media_item else R.layout.picker_source_tile
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        // Cells are square: a 1080 px wide screen with 4 spans gives rows 270 px high. Without a
        // GridLayoutManager one span is used, so a cell is as high as the screen is wide.
        val spans = ((parent as RecyclerView).layoutManager as? GridLayoutManager)?.spanCount ?: 1
        view.layoutParams.height = DimensionUtils.screenDimens.x / spans
        return MediaViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) = holder.bind(getItem(position))

    inner class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The item last bound here; refresh and the video frame callback read it.
        private var item: Any? = null

        /** Binds the held item again, e.g. after a permission was granted. */
        fun refresh() {
            item?.let { bind(it) }
        }

        fun bind(item: Any) {
            this.item = item
            when (item) {
                is MediaItemCopy -> bindMedia(item)
                is CameraSource -> bindTile(R.string.picker_camera, 0xFF37474F.toInt()) { listener.onCameraTileClick() }
                is NoCameraSource -> bindTile(R.string.picker_allow_camera, 0xFF6D4C41.toInt()) { listener.onPermissionTileClick() }
                is NoStorageSource -> bindTile(R.string.picker_allow_storage, 0xFFB71C1C.toInt()) { listener.onPermissionTileClick() }
            }
        }

        private fun bindTile(text: Int, color: Int, onClick: () -> Unit) {
            // The tile layout's root view must be a TextView, or this cast throws.
            val tile = itemView as TextView
            tile.setText(text)
            tile.setTextColor(0xFFFFFFFF.toInt())
            tile.setBackgroundColor(color)
            tile.setOnClickListener { onClick() }
        }

        private fun bindMedia(item: MediaItemCopy) {
            val thumbnail = itemView.findViewById<ImageView>(R.id.media_thumbnail)
            val duration = itemView.findViewById<TextView>(R.id.media_duration)
            val badge = itemView.findViewById<TextView>(R.id.media_badge)
            // A video gets the placeholder at once and then its frame and length; a photo goes
            // through ImageLoader and its length label is hidden.
            if (item.isVideo) {
                thumbnail.setImageResource(DrawableIds.PLACEHOLDER)
                viewModel.viewModelScope.launch {
                    val frame = withContext(Dispatchers.IO) { firstFrame(item.path) }
                    // The holder may have been recycled for another item while the frame was
                    // decoding, so the frame is only set while this same item object is still
                    // bound.
                    if (frame != null && this@MediaViewHolder.item === item) thumbnail.setImageBitmap(frame)
                }
                // The length is taken as whole seconds, and is 0 when the item is unknown: 125
                // shows as 2:05 and 3725 as 62:05.
                val seconds = viewModel.getMedia(item.id)?.duration ?: 0
                duration.text = "%d:%02d".format(seconds / 60, seconds % 60)
                duration.visibility = View.VISIBLE
            } else {
                ImageLoader.load(ImageLoader.RequestBuilders.start(context, thumbnail).path(item.path).placeholder(DrawableIds.PLACEHOLDER).options().build())
                duration.visibility = View.GONE
            }
            // A position above zero is the item's place in the selection and shows as a filled
            // rounded badge; zero or less leaves the badge empty.
            if (item.position > 0) {
                badge.text = item.position.toString()
                badge.background = DrawableBuilder().rectangle().cornerRadius(DimensionUtils.dpToPx(14f))
                    .solidColor(ThemeColors.accentColor()).build()
            } else {
                badge.text = ""
                badge.setBackgroundResource(R.drawable.picker_badge_empty)
            }
            badge.setOnClickListener { toggle(item) }
            itemView.setOnClickListener { listener.onItemClick(item.id, item.isVideo) }
        }
    }

    /** Unselects a selected item; selects another unless [maxCount] items are already selected. */
    private fun toggle(item: MediaItemCopy) {
        // An item the view model no longer knows is ignored.
        val media = viewModel.getMedia(item.id) ?: return
        if (item.position > 0) {
            viewModel.removeMedia(media)
        } else if (viewModel.getAllMedia().size >= maxCount) {
            DimensionUtils.showToast(context, Strings.maxSelectionReached)
        } else {
            MediaManager.addMedia(media)
        }
    }

    private fun firstFrame(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        // Any failure to open the file gives null, so the cell keeps its placeholder; the
        // retriever is released in every case.
        return try {
            retriever.setDataSource(path)
            retriever.frameAtTime
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    companion object {
        private const val TYPE_MEDIA = 0
        private const val TYPE_CAMERA = 1
        private const val TYPE_NO_CAMERA = 2
        private const val TYPE_NO_STORAGE = 3

        /** The width of a grid cell in dp: wider on tablets. */
        fun getItemWidth(context: Context): Float =
            if (context.resources.configuration.smallestScreenWidthDp >= 600) 140f else 100f

        private val DIFF = object : DiffUtil.ItemCallback<Any>() {
            // Media items match by id, so a changed item is updated in place. Tiles match by
            // class, so one tile of each kind is followed across lists.
            override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
                if (oldItem is MediaItemCopy && newItem is MediaItemCopy) oldItem.id == newItem.id
                else oldItem.javaClass == newItem.javaClass

            override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean =
                if (oldItem is MediaItemCopy) oldItem == newItem else oldItem.javaClass == newItem.javaClass
        }
    }
}
