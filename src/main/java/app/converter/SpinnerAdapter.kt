/*
 * Backs the album dropdown with a plain ArrayAdapter whose row text is rewritten for albums, so an
 * album with 12 items reads "Name (12)". Other entries keep the default text, and the filter never
 * changes the list.
 */
package app.converter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import model.Album
import util.ThemeColors

/**
 * The album dropdown's entries: each album shows its name and item count. The list is never
 * filtered by the field's text, and a chosen album puts its name in the field.
 */
class SpinnerAdapter(context: Context, items: ArrayList<Any?>) :
    ArrayAdapter<Any?>(context, android.R.layout.simple_list_item_1, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val album = getItem(position) as? Album
        if (album != null) view.text = "${album.name} (${album.items.size})"
        view.setTextColor(ThemeColors.textColor())
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        // Only the current count is reported, with no values, so the full list stays whatever is
        // typed.
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply { count = this@SpinnerAdapter.count }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) = notifyDataSetChanged()

        // A non-album entry puts nothing in the field.
        override fun convertResultToString(resultValue: Any?): CharSequence = (resultValue as? Album)?.name ?: ""
    }
}
