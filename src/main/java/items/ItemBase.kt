/*
 * Sticker and text items that the user moves, rotates, scales and deletes by touch. contains must
 * run before each gesture, because it records which part was hit and whether the item was
 * selected; the three touch methods then act on that record. Scale, rotation and position are
 * applied in that order about the content's centre, both when drawing and when mapping corners,
 * and contains undoes them to test a point against the unrotated content box. Subclasses supply
 * only the content size and its drawing.
 */
package items

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import util.FontUtils
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * A sticker or text item: moved by dragging its body; while selected it shows a frame, a delete
 * icon at its top-left corner and a rotate-and-scale handle at its bottom-right corner.
 */
abstract class ItemBase(private val deleteIcon: Bitmap, private val rotateIcon: Bitmap) : EditorItem {
    var itemCallback: ItemCallback? = null
    var isSelected = false
    /** Set by a tap on the delete icon; the canvas then drops the item. */
    var isDeleted = false
        private set
    protected var centerX = 0f
    protected var centerY = 0f
    private var rotation = 0f
    private var scale = 1f
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.WHITE
    }

    /**
     * Set by contains and read by the touch methods; one of BODY, DELETE or ROTATE.
     */
    private var hitPart = BODY
    /**
     * Whether the item was selected before this gesture; onTouchUp counts a tap only on an item
     * that was already selected.
     */
    private var selectedAtHit = false
    private var moved = false
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Rotation, scale, finger angle and finger distance from the centre at touch-down; a rotate
     * drag is measured against these, not against the previous move.
     */
    private var startRotation = 0f
    private var startScale = 1f
    private var startAngle = 0f
    private var startDistance = 1f

    protected abstract val contentWidth: Float
    protected abstract val contentHeight: Float

    /** Draws the item centred on (0, 0), before rotation and scale. */
    protected abstract fun drawContent(canvas: Canvas)

    /** A tap on the body of a text item that was selected before the tap. */
    protected open fun onTapped() {}

    /**
     * Screen position of a content corner, with sx and sy each -1 or 1. For example, content
     * 100x50 at scale 2, no rotation and centre (300, 400): corner(1, 1) starts at (50, 25), is
     * scaled to (100, 50) and ends at (400, 450).
     */
    private fun corner(sx: Int, sy: Int): FloatArray {
        val point = floatArrayOf(sx * contentWidth / 2, sy * contentHeight / 2)
        Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation)
            postTranslate(centerX, centerY)
        }.mapPoints(point)
        return point
    }

    /**
     * A touch is on an icon when it lies within half the wider icon plus 8 pixels of the corner.
     * The target is a circle, so it does not turn with the item.
     */
    private fun near(x: Float, y: Float, point: FloatArray) =
        hypot(x - point[0], y - point[1]) <= max(deleteIcon.width, rotateIcon.width) / 2f + 8f

    /** Hit test; the icons count only while selected. Remembers which part was hit. */
    fun contains(x: Float, y: Float): Boolean {
        selectedAtHit = isSelected
        hitPart = when {
            isSelected && near(x, y, corner(-1, -1)) -> DELETE
            isSelected && near(x, y, corner(1, 1)) -> ROTATE
            else -> BODY
        }
        if (hitPart != BODY) return true
        val local = floatArrayOf(x, y)
        // Inverse of the corner mapping: undo the translation, then the rotation, then the scale.
        // Scale starts at 1 and a drag keeps it at 0.2 or more, so 1 / scale stays finite.
        Matrix().apply {
            postTranslate(-centerX, -centerY)
            postRotate(-rotation)
            postScale(1 / scale, 1 / scale)
        }.mapPoints(local)
        return local[0] in -contentWidth / 2..contentWidth / 2 && local[1] in -contentHeight / 2..contentHeight / 2
    }

    override fun onTouchDown(x: Float, y: Float) {
        moved = false
        lastX = x
        lastY = y
        // A press on the delete icon deletes at once, and the isDeleted checks ignore the rest of
        // the gesture.
        if (hitPart == DELETE) {
            isDeleted = true
            itemCallback?.onItemChanged(this)
            itemCallback?.onInvalidated()
            return
        }
        startRotation = rotation
        startScale = scale
        startAngle = Math.toDegrees(atan2(y - centerY, x - centerX).toDouble()).toFloat()
        // At least 1 pixel, so a press right on the centre does not divide by zero when the scale
        // is computed.
        startDistance = max(hypot(x - centerX, y - centerY), 1f)
        itemCallback?.onItemPressed(this)
    }

    override fun onTouchMove(x: Float, y: Float) {
        if (isDeleted) return
        if (hitPart == ROTATE) {
            val angle = Math.toDegrees(atan2(y - centerY, x - centerX).toDouble()).toFloat()
            // For example, pressed at 45° with rotation 10, a finger now at 90° gives 10 + 90 - 45
            // = 55.
            rotation = startRotation + angle - startAngle
            // Scale follows the finger's distance from the centre relative to the press: going
            // from 100 px to 150 px at start scale 1 gives 1.5. The result is kept between 0.2 and
            // 10.
            scale = min(max(startScale * hypot(x - centerX, y - centerY) / startDistance, 0.2f), 10f)
        } else {
            // A body drag moves the item by the step since the last event, so it keeps its offset
            // to the finger.
            centerX += x - lastX
            centerY += y - lastY
        }
        lastX = x
        lastY = y
        moved = true
        itemCallback?.onInvalidated()
    }

    override fun onTouchUp(x: Float, y: Float) {
        if (isDeleted) return
        // A drag reports its change once, at release; a touch without movement counts as a tap.
        if (moved) {
            itemCallback?.onItemChanged(this)
        } else if (hitPart == BODY && selectedAtHit) {
            onTapped()
        }
    }

    override fun draw(canvas: Canvas) {
        if (isDeleted) return
        // The content is drawn on a transformed canvas, which is then restored. The frame and
        // icons below are drawn in screen coordinates, with unscaled stroke width and icon size.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(rotation)
        canvas.scale(scale, scale)
        drawContent(canvas)
        canvas.restore()
        if (isSelected) {
            // Corners in drawing order top-left, top-right, bottom-right, bottom-left. The index
            // wraps to close the frame, and the icons sit on the two corners that contains tests.
            val corners = listOf(corner(-1, -1), corner(1, -1), corner(1, 1), corner(-1, 1))
            for (i in corners.indices) {
                val from = corners[i]
                val to = corners[(i + 1) % corners.size]
                canvas.drawLine(from[0], from[1], to[0], to[1], framePaint)
            }
            canvas.drawBitmap(deleteIcon, corners[0][0] - deleteIcon.width / 2f, corners[0][1] - deleteIcon.height / 2f, null)
            canvas.drawBitmap(rotateIcon, corners[2][0] - rotateIcon.width / 2f, corners[2][1] - rotateIcon.height / 2f, null)
        }
    }

    private companion object {
        const val BODY = 0
        const val DELETE = 1
        const val ROTATE = 2
    }
}

/** A bitmap placed at the centre of the canvas, at most half the canvas's shorter side in size. */
class StickerItem(
    private val view: View,
    private val bitmap: Bitmap,
    deleteIcon: Bitmap,
    rotateIcon: Bitmap,
) : ItemBase(deleteIcon, rotateIcon) {
    /**
     * Factor from the bitmap's own size to its placed size; it stays 1 until init finds a laid-out
     * view.
     */
    private var fit = 1f
    override val contentWidth get() = bitmap.width * fit
    override val contentHeight get() = bitmap.height * fit

    /**
     * Must run once the view has a size. For example, a 1080x1920 view gives limit 540: a
     * 2000x1000 bitmap gets fit 0.27 and shows as 540x270, while a 300x200 bitmap keeps fit 1,
     * because it is never enlarged.
     */
    fun init() {
        centerX = view.width / 2f
        centerY = view.height / 2f
        val limit = min(view.width, view.height) / 2f
        if (limit > 0) fit = min(1f, limit / max(bitmap.width, bitmap.height))
    }

    override fun drawContent(canvas: Canvas) {
        canvas.save()
        canvas.scale(fit, fit)
        canvas.drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, null)
        canvas.restore()
    }
}

/** Text, in lines as typed, centred on (x, y); a tap on it while selected asks for an edit. */
class TextItem(
    x: Int,
    y: Int,
    deleteIcon: Bitmap,
    rotateIcon: Bitmap,
    color: Int,
    val textSize: Float,
    text: String,
    context: Context,
) : ItemBase(deleteIcon, rotateIcon) {
    /**
     * Inside apply, textSize names the paint's own property, so the item's value is read through
     * this@TextItem.
     */
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textSize = this@TextItem.textSize
        typeface = FontUtils.getTypeface(context)
    }
    /**
     * Built by measure; init must run before the item is sized or drawn.
     */
    private lateinit var layout: StaticLayout
    /**
     * Added around the text for the hit box and frame only; drawContent draws the layout without
     * it.
     */
    private val padding = textSize / 4
    var textEditListener: TextEditListener? = null
    var color = color
        private set
    /**
     * A new text rebuilds the layout and redraws; the initial value is measured only by init.
     */
    var text = text
        set(value) {
            field = value
            measure()
            itemCallback?.onInvalidated()
        }

    init {
        centerX = x.toFloat()
        centerY = y.toFloat()
    }

    override val contentWidth get() = layout.width + 2 * padding
    override val contentHeight get() = layout.height + 2 * padding

    fun init() {
        measure()
    }

    private fun measure() {
        // The layout is as wide as the widest typed line, in whole pixels, and at least 1, because
        // empty text measures 0.
        val width = text.lines().maxOf { paint.measureText(it) }.toInt().coerceAtLeast(1)
        layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()
    }

    fun setTextColor(color: Int) {
        this.color = color
        paint.color = color
        itemCallback?.onInvalidated()
    }

    /**
     * Passes the current text; does nothing without a listener.
     */
    override fun onTapped() {
        textEditListener?.onTextEdit(this, text)
    }

    override fun drawContent(canvas: Canvas) {
        canvas.save()
        // The layout draws from its top-left corner, so it is shifted by half its size to centre
        // on (0, 0).
        canvas.translate(-layout.width / 2f, -layout.height / 2f)
        layout.draw(canvas)
        canvas.restore()
    }
}
