/*
 * Shows each PhotoFilter value as a centered text label in a list and keeps one of them marked.
 * The marked label is drawn fully opaque and the rest at half alpha. A tap moves the mark, rebinds
 * the old and new rows, and passes the tapped filter to the listener. The mark starts on the first
 * value and is kept only in this adapter.
 */
package adapter

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ja.burhanrashid52.photoeditor.PhotoFilter
import util.ThemeColors

/**
 * Every [PhotoFilter] as a label in a row; a tap marks that filter and hands it to [listener].
 */
class FilterListAdapter(
    private val context: Context,
    private val listener: OnFilterSelectedListener
) : RecyclerView.Adapter<FilterListAdapter.FilterViewHolder>() {

    interface OnFilterSelectedListener {
        fun onFilterSelected(photoFilter: PhotoFilter)
    }

    class FilterViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    private val filters = PhotoFilter.values()
    private var selected = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // 12 dp in pixels: at density 2.0 this is 24 px on every side.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val label = TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        return FilterViewHolder(label)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        // "BLACK_WHITE" reads "Black white".
        holder.label.text = filters[position].name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        holder.label.setTextColor(ThemeColors.textColor())
        holder.label.alpha = if (position == selected) 1f else 0.5f
        holder.label.setOnClickListener {
            val previous = selected
            selected = holder.bindingAdapterPosition
            // Both rows are rebound, so the old label dims and the new one brightens.
            notifyItemChanged(previous)
            notifyItemChanged(selected)
            listener.onFilterSelected(filters[selected])
        }
    }

    override fun getItemCount(): Int = filters.size
}
