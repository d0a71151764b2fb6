/*
 * Items enter through addItem or commitItem. They leave only through commitItem of a deleted item
 * or through clearItems. The later an item was added, the higher it lies on the canvas.
 */
package state

import items.EditorItem
import items.ItemBase
import items.ShapeItem

/** The items on the edit canvas in drawing order, the selected item and the shape being drawn. */
class EditorState {
    private val items = mutableListOf<EditorItem>()

    var selected: ItemBase? = null
        set(value) {
            // The old item's flag is cleared before the new one's is set. Reselecting the same
            // item therefore leaves it selected, and assigning null clears the selection.
            field?.isSelected = false
            field = value
            value?.isSelected = true
        }

    var activeShape: ShapeItem? = null

    fun getItems(): Iterable<EditorItem> = items

    /** The topmost sticker or text item under (x, y). */
    fun findItemAt(x: Float, y: Float): ItemBase? =
        items.asReversed().filterIsInstance<ItemBase>().firstOrNull { it.contains(x, y) }

    fun addItem(item: EditorItem) {
        items.add(item)
    }

    /**
     * Takes the item as final: a finished shape stops being the active one, a deleted item
     * leaves the canvas, and an item not yet on the canvas is added on top.
     */
    fun commitItem(item: EditorItem) {
        if (item === activeShape) activeShape = null
        if (item is ItemBase && item.isDeleted) {
            items.remove(item)
            if (selected === item) selected = null
            return
        }
        // This membership check keeps an item that was already added through addItem from being
        // listed twice.
        if (item !in items) items.add(item)
    }

    fun clearItems() {
        items.clear()
        selected = null
        activeShape = null
    }

    fun deselectAll() {
        selected = null
    }
}
