/*
 * Holds the group list and the index of the highlighted group. setItems replaces both and redraws
 * everything, while a tap or setSelectedPosition redraws only the two rows involved. The
 * highlighted icon is tinted with the theme tint and the rest with a fixed grey. Each tap is
 * reported to onCategoryClick with the row's index.
 */
package app.emoji

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.cyvoza.mediamanager.component.CustomImageView
import util.DimensionUtils
import util.ThemeColors

/** The strip of group icons above the sticker grid; a tap selects a group and reports its index. */
class CategoryAdapter(
    private val context: Context,
    private val onCategoryClick: (Int) -> Unit,
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(val icon: CustomImageView) : RecyclerView.ViewHolder(icon)

    private var items: List<EmojiGroup> = emptyList()
    private var selectedPosition = 0

    fun setItems(groups: List<EmojiGroup>?) {
        items = groups.orEmpty()
        // A new list always starts with its first group highlighted, even when it is empty.
        selectedPosition = 0
        notifyDataSetChanged()
    }

    fun reset() {
        setItems(null)
    }

    /** Highlights the group at position; the same position again changes nothing. */
    fun setSelectedPosition(position: Int) {
        if (position == selectedPosition) return
        val previous = selectedPosition
        selectedPosition = position
        // The old row is redrawn grey and the new one tinted.
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val size = DimensionUtils.dpToPx(44f)
        val icon = CustomImageView(context, null).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            val padding = DimensionUtils.dpToPx(10f)
            setPadding(padding, padding, padding, padding)
        }
        return CategoryViewHolder(icon)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.icon.setImageDrawable(items[position].icon)
        val color = if (position == selectedPosition) ThemeColors.tintColor() else 0xFFAAAFB3.toInt()
        // SRC_IN paints every opaque pixel of the icon in the one color.
        holder.icon.drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        holder.icon.setOnClickListener {
            val index = holder.bindingAdapterPosition
            // NO_POSITION comes back while the row is being removed or the list is changing; such
            // taps are dropped.
            if (index != RecyclerView.NO_POSITION) {
                setSelectedPosition(index)
                onCategoryClick(index)
            }
        }
    }

    override fun getItemCount() = items.size
}
