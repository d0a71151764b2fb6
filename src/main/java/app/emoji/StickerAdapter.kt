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
import dispatch.a1_2
import dispatch.g_2

class StickerAdapter(
    private val context: Context,
    private val onSelectedSticker: (Bitmap) -> Unit,
    private val onSelectedEmoji: (String) -> Unit,
) : RecyclerView.h_2<StickerAdapter.BaseViewHolder>() {

    private var sources: List<EmojiGroup>? = null

    /**
     * Null items use type 0, which r() turns into a blank View.
     */
    private var otherViewType: Int = 0

    private val items = arrayListOf<String?>()

    private val stickerViewType = 1

    private val emojiViewType = 2

    open class BaseViewHolder(view: View) : RecyclerView.e0_2(view)

    class StickerViewHolder(val binding: ItemStickerBinding) : BaseViewHolder(binding.root)

    class EmojiViewHolder(val binding: ItemEmojiBinding) : BaseViewHolder(binding.root) {

        init {
            // The emoji size is fixed at 30dp when the holder is created, not on each bind.
            binding.emojiView.setEmojiSize(DimensionUtils.dpToPx(30f))
        }
    }

    fun clearItems() {
        items.clear()

        sources = null

        // With sources null, getSourceIndexForPosition and getSourceOffset both return 0.
        i()
    }

    override fun r(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == stickerViewType) {
            val binding = ItemStickerBinding.inflate(LayoutInflater.from(parent.context), parent, false)

            return StickerViewHolder(binding)
        } else if (viewType == emojiViewType) {
            val binding = ItemEmojiBinding.inflate(LayoutInflater.from(parent.context), parent, false)

            return EmojiViewHolder(binding)
        }

        val view = View(parent.context)

        return BaseViewHolder(view)
    }

    override fun f(position: Int): Int {
        val item = items[position]

        return if (item != null) {
            // The first group's isEmoji sets the view type for every non-null item, whatever group
            // the item is in.
            val firstGroup = sources?.get(0)

            if (firstGroup?.isEmoji == true) {
                emojiViewType
            } else {
                stickerViewType
            }
        } else {
            otherViewType
        }
    }

    override fun p(viewHolder: BaseViewHolder, position: Int) {
        bindViewHolder(viewHolder, position)
    }

    fun bindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val viewType = viewHolder.l()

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

                // The listener keeps the url bound here, so a later change to items does not
                // affect a click.
                holder.binding.root.setOnClickListener { v ->
                    onStickerClick(holder, url, v)
                }
            }
        } else if (viewType == emojiViewType) {
            val holder = viewHolder as EmojiViewHolder
            val text = items[position]

            if (text != null) {
                holder.binding.emojiView.loadEmoji(text, false) {
                    setEmojiText(holder, text)
                }

                holder.binding.root.setOnClickListener { v ->
                    onEmojiClick(text, v)
                }
            }
        }
    }

    private fun setEmojiText(holder: EmojiViewHolder, text: String) {
        val customImageView = holder.binding.emojiView

        customImageView.setFutureText(text)
    }

    /**
     * Gives the index of the group that holds this item position. With group sizes 3, 0 and 5,
     * position 4 gives 2. A null emojis list counts as 0, and a position past the end gives 0.
     */
    fun getSourceIndexForPosition(position: Int): Int {
        var offset = 0

        val sources = sources

        if (sources != null) {
            val length = sources.size

            for (i in 0..<length) {
                val components = sources[i].emojis

                offset += components?.size ?: 0

                if (position < offset) {
                    return i
                }
            }
        }

        return 0
    }

    /**
     * Here position is a group index: with group sizes 3 and 5, getSourceOffset(1) is 3. An index
     * above sources.size throws.
     */
    fun getSourceOffset(position: Int): Int {
        var offset = 0

        val sources = sources

        if (sources != null) {
            for (i in 0..<position) {
                val components = sources[i].emojis

                offset += components?.size ?: 0
            }
        }

        return offset
    }

    fun setSources(sources: List<EmojiGroup>) {
        items.clear()

        this.sources = sources

        // Items are appended one group after another, and each group gets its own m() call. A
        // group whose emojis is null adds nothing.
        for (group in sources) {
            val positionStart = items.size
            val packageEmojis = group.emojis

            if (packageEmojis != null) {
                items.addAll(packageEmojis)

                m(positionStart, packageEmojis.size)
            }
        }
    }

    override fun d(): Int {
        return items.size
    }

    private fun onStickerClick(holder: StickerViewHolder, imageUrl: String, v: View) {
        CoroutineLauncher.launch {
            val view = holder.binding.image

            val drawable = ImageLoader.Request
                .forBitmap(context, view)
                .url(imageUrl)
                .build()

            val bitmap = ImageLoader.loadBitmap(drawable)

            // The bitmap is loaded inside the launched coroutine, and the callback goes through
            // g_2.g with a1_2.c() rather than being called directly.
            val launcher = a1_2.c()

            g_2.g(launcher) {
                onSelectedSticker(bitmap)
            }
        }
    }

    private fun onEmojiClick(text: String, v: View) {
        onSelectedEmoji(text)
    }
}
