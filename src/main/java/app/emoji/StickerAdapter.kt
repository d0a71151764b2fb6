/*
 * Feeds a RecyclerView grid from a list of EmojiGroup objects by flattening every group's images
 * into one list of nullable strings, which are either image URLs or emoji text. setSources
 * replaces items and sources together, and getItemViewType reads both, so the two must always
 * change as a pair, as setSources and clearItems do. Sticker items show their picture through
 * ImageLoader. A sticker click loads a bitmap in a coroutine and hands it to onSelectedSticker on
 * the main thread. Emoji items show their text in an emoji view and pass it to onSelectedEmoji
 * when clicked.
 */
package app.emoji

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemEmojiBinding
import databinding.ItemStickerBinding
import image.ImageLoader
import util.CoroutineLauncher
import util.DimensionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StickerAdapter(
    private val context: Context,
    private val onSelectedSticker: (Bitmap?) -> Unit,
    private val onSelectedEmoji: (String) -> Unit,
) : RecyclerView.Adapter<StickerAdapter.BaseViewHolder>() {

    /**
     * Null until setSources runs, and set back to null by clearItems. While it is null,
     * getItemViewType falls back to the sticker type, and both position helpers return 0.
     */
    private var sources: List<EmojiGroup>? = null

    /**
     * Null items use type 0, which onCreateViewHolder turns into a blank View.
     */
    private var blankViewType: Int = 0

    /**
     * Flat copy of every group's images in group order, so an entry's index here is its adapter
     * position.
     */
    private val items = arrayListOf<String?>()

    private val stickerViewType = 1

    private val emojiViewType = 2

    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class StickerViewHolder(val binding: ItemStickerBinding) : BaseViewHolder(binding.root)

    class EmojiViewHolder(val binding: ItemEmojiBinding) : BaseViewHolder(binding.root) {

        init {
            // Set once when the holder is created, so a recycled holder keeps the 30dp size across
            // rebinds.
            binding.emojiView.setEmojiSize(DimensionUtils.dpToPx(30f))
        }
    }

    fun clearItems() {
        items.clear()

        sources = null

        // Rebinds everything, since the item count drops to zero and view types no longer have a
        // first group to read.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == stickerViewType) {
            val binding = ItemStickerBinding.inflate(LayoutInflater.from(parent.context), parent, false)

            return StickerViewHolder(binding)
        } else if (viewType == emojiViewType) {
            val binding = ItemEmojiBinding.inflate(LayoutInflater.from(parent.context), parent, false)

            return EmojiViewHolder(binding)
        }

        // Any other view type, which in practice is the blank type 0 used for null items, gets a
        // bare View with nothing to bind.
        val view = View(parent.context)

        return BaseViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return if (item != null) {
            // The first group's isTextGroup sets the view type for every non-null item, whatever group
            // the item is in.
            val firstGroup = sources?.get(0)

            if (firstGroup?.isTextGroup == true) {
                emojiViewType
            } else {
                stickerViewType
            }
        } else {
            blankViewType
        }
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        bindItem(viewHolder, position)
    }

    /**
     * Branches on the holder's stored view type instead of calling getItemViewType again. It does
     * nothing for the blank type or for a null item.
     */
    fun bindItem(viewHolder: BaseViewHolder, position: Int) {
        val viewType = viewHolder.itemViewType

        if (viewType == stickerViewType) {
            val holder = viewHolder as StickerViewHolder
            val url = items[position]

            if (url != null) {
                val customImageView = holder.binding.image

                ImageLoader.load(
                    ImageLoader.Request
                        .forView(context, customImageView)
                        .url(url)
                        .size(DimensionUtils.dpToPx(66f))
                        .fit()
                        .build()
                )

                // The listener is replaced on every bind, so a click on a recycled holder always
                // uses the URL now at its position.
                holder.binding.root.setOnClickListener { v ->
                    onStickerClick(holder, url, v)
                }
            }
        } else if (viewType == emojiViewType) {
            val holder = viewHolder as EmojiViewHolder
            val text = items[position]

            if (text != null) {
                // The callback given to applyText sends the same text through setEmojiText.
                holder.binding.emojiView.applyText(text, false) {
                    setEmojiText(holder, text)
                }

                holder.binding.root.setOnClickListener { v ->
                    onEmojiClick(text, v)
                }
            }
        }
    }

    private fun setEmojiText(holder: EmojiViewHolder, text: String) {
        val emojiView = holder.binding.emojiView

        emojiView.setFutureText(text)
    }

    /**
     * Gives the index of the group that holds this item position. With group sizes 3, 0 and 5,
     * position 4 gives 2. A null images array counts as 0, and a position past the end gives 0.
     */
    fun getSourceIndexForPosition(position: Int): Int {
        var offset = 0

        val sources = sources

        if (sources != null) {
            val length = sources.size

            for (i in 0..<length) {
                val components = sources[i].images

                offset += components?.size ?: 0

                if (position < offset) {
                    return i
                }
            }
        }

        return 0
    }

    /**
     * Adds up the image counts of the first position groups, reading position as a group index.
     * With group sizes 3, 0 and 5, an argument of 2 gives 3 and an argument of 3 gives 8. Returns
     * 0 when no sources are set.
     */
    fun getSourceOffset(position: Int): Int {
        var offset = 0

        val sources = sources

        if (sources != null) {
            for (i in 0..<position) {
                val components = sources[i].images

                offset += components?.size ?: 0
            }
        }

        return offset
    }

    fun setSources(sources: List<EmojiGroup>) {
        // The items of an earlier emission leave the grid before the new ones are inserted.
        val removed = items.size
        items.clear()
        notifyItemRangeRemoved(0, removed)

        this.sources = sources

        // Items are appended one group after another, and each group gets its own notifyItemRangeInserted call.
        // A group whose images is null adds nothing.
        for (group in sources) {
            // Each inserted range starts at the current end of items. With group sizes 3 and 5,
            // the second call covers positions 3 to 7.
            val positionStart = items.size
            val groupItems = group.images

            if (groupItems != null) {
                items.addAll(groupItems)

                notifyItemRangeInserted(positionStart, groupItems.size)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun onStickerClick(holder: StickerViewHolder, imageUrl: String, v: View) {
        // Fetches the image again with forBitmap, separately from the display load in bindItem,
        // and passes whatever loadBitmap returns to onSelectedSticker.
        CoroutineLauncher.launch {
            val view = holder.binding.image

            val request = ImageLoader.Request
                .forBitmap(context, view)
                .url(imageUrl)
                .build()

            val bitmap = ImageLoader.loadBitmap(request)

            // The bitmap is loaded inside the launched coroutine, and the callback goes through
            // withContext(Dispatchers.Main) rather than being called directly.
            withContext(Dispatchers.Main) {
                onSelectedSticker(bitmap)
            }
        }
    }

    /**
     * Unlike a sticker click, this calls its callback synchronously, inside the click handler.
     */
    private fun onEmojiClick(text: String, v: View) {
        onSelectedEmoji(text)
    }
}
