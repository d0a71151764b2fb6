/*
 * Progress ring that redraws on each change. While the animation flag is on, onDraw turns the arc
 * 6° and asks for another frame, so the loop stops by itself once setAnim(false) is called.
 */
package org.cyvoza.mediamanager.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills with the progress (0..100). With the animation on, the filled arc also turns.
 */
class RadialProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * context.resources.displayMetrics.density
    }
    private val oval = RectF()
    private var progress = 0
    private var anim = false
    private var angle = 0f

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    fun setAnim(anim: Boolean) {
        this.anim = anim
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth
        // Inset by the stroke width, so the stroke, which is centred on the oval, stays inside the
        // view.
        oval.set(inset, inset, width - inset, height - inset)
        paint.color = 0x55FFFFFF
        canvas.drawOval(oval, paint)
        paint.color = Color.WHITE
        // Starts at the top (-90°) plus the current turn, at 3.6° per percent: 25 draws a quarter
        // ring and 100 the full circle.
        canvas.drawArc(oval, angle - 90f, progress * 3.6f, false, paint)
        if (anim) {
            angle = (angle + 6f) % 360f
            postInvalidateOnAnimation()
        }
    }
}
