/*
 * Shapes and strokes drawn by one gesture. The base class records the touch-down point as the
 * start and each later point as the end, and marks the item complete on release. Each subclass
 * draws from those points with paint, which must be set before the first draw; BrushItem alone
 * also collects every point into a path.
 */
package items

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** A stroke or figure drawn from the touch-down point to the current one; complete on release. */
abstract class ShapeItem : EditorItem {
    /**
     * Reading it before it is set throws.
     */
    lateinit var paint: Paint
    protected var startX = 0f
    protected var startY = 0f
    protected var endX = 0f
    protected var endY = 0f
    private var complete = false

    fun isComplete() = complete

    override fun onTouchDown(x: Float, y: Float) {
        startX = x
        startY = y
        endX = x
        endY = y
    }

    override fun onTouchMove(x: Float, y: Float) {
        endX = x
        endY = y
    }

    override fun onTouchUp(x: Float, y: Float) {
        onTouchMove(x, y)
        complete = true
    }
}

/** Free-hand stroke through every touch point (also the eraser, whose paint clears). */
class BrushItem : ShapeItem() {
    private val path = Path()

    override fun onTouchDown(x: Float, y: Float) {
        super.onTouchDown(x, y)
        path.moveTo(x, y)
    }

    override fun onTouchMove(x: Float, y: Float) {
        // Curves through the midpoints keep the stroke smooth between touch samples.
        path.quadTo(endX, endY, (endX + x) / 2, (endY + y) / 2)
        // Runs after the curve, which still needs the previous point as its control point; super
        // then stores the new point.
        super.onTouchMove(x, y)
    }

    override fun onTouchUp(x: Float, y: Float) {
        path.lineTo(x, y)
        super.onTouchUp(x, y)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }
}

class LineItem : ShapeItem() {
    override fun draw(canvas: Canvas) {
        canvas.drawLine(startX, startY, endX, endY, paint)
    }
}

class OvalItem : ShapeItem() {
    override fun draw(canvas: Canvas) {
        // min and max order the box, so a drag in any direction works: a start at (200, 100) and
        // an end at (50, 300) give the box (50, 100, 200, 300).
        canvas.drawOval(min(startX, endX), min(startY, endY), max(startX, endX), max(startY, endY), paint)
    }
}

class RectangleItem : ShapeItem() {
    override fun draw(canvas: Canvas) {
        canvas.drawRect(min(startX, endX), min(startY, endY), max(startX, endX), max(startY, endY), paint)
    }
}

/** A line with a two-stroke head at its end, 30 degrees either side. */
class ArrowItem : ShapeItem() {
    override fun draw(canvas: Canvas) {
        canvas.drawLine(startX, startY, endX, endY, paint)
        val angle = atan2(endY - startY, endX - startX)
        // Three stroke widths long, but at least 24 pixels, so thin lines still get a visible
        // head.
        val head = max(paint.strokeWidth * 3, 24f)
        for (side in listOf(-1, 1)) {
            // Adding pi points back from the tip toward the start, and plus or minus pi/6 gives
            // 30° either side. For a line pointing right (angle 0), the strokes go out at 150° and
            // 210°.
            val a = angle + Math.PI.toFloat() + side * Math.PI.toFloat() / 6
            canvas.drawLine(endX, endY, endX + head * cos(a), endY + head * sin(a), paint)
        }
    }
}
