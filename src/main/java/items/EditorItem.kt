/*
 * Contracts between the edit canvas and its items. Each item takes the down, move and up touches
 * of a gesture and draws itself, while stickers and text report back through ItemCallback and
 * TextEditListener.
 */
package items

import android.graphics.Canvas

/** Something drawn on the edit canvas that follows the finger. */
interface EditorItem {
    fun onTouchDown(x: Float, y: Float)
    fun onTouchMove(x: Float, y: Float)
    fun onTouchUp(x: Float, y: Float)
    fun draw(canvas: Canvas)
}

/** Tells the canvas about a sticker or text item that was pressed, changed or needs a redraw. */
interface ItemCallback {
    fun onItemPressed(item: ItemBase)
    fun onItemChanged(item: ItemBase)
    fun onInvalidated()
}

/** Asked to edit a text item: a tap on a text item that was already selected. */
interface TextEditListener {
    fun onTextEdit(item: TextItem, currentText: String)
}

enum class ShapeType { BRUSH, ERASER, LINE, OVAL, RECTANGLE, ARROW }
