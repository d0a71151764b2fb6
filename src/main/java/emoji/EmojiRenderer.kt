/*
 * Turns an emoji string into a drawable that scales the text to whatever bounds it is given, so it
 * can be used anywhere a drawable is accepted.
 */
package emoji

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.View

/** Draws an emoji with the system's emoji font, as a drawable that fills its bounds. */
object EmojiRenderer {

    /**
     * The emoji as a drawable of sizePx (null: 64 px) intrinsic size; view, when given, is
     * redrawn when the drawable changes.
     */
    @JvmStatic
    fun render(context: Context, emoji: String, view: View?, sizePx: Int?): EmojiDrawable =
        EmojiDrawable(emoji, sizePx ?: 64).also { it.callback = view }

    class EmojiDrawable(private val emoji: String, private val size: Int) : Drawable() {
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            // Glyphs of text size s are about 1.17 s tall with their ascent and descent.
            paint.textSize = minOf(bounds.width(), bounds.height()) / 1.17f
            // Ascent is negative, so (descent + ascent) / 2 is the offset of the glyph's vertical
            // middle from the baseline; subtracting it puts that middle on the centre of the
            // bounds.
            val baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(emoji, bounds.exactCenterX(), baseline, paint)
        }

        /**
         * The intrinsic size only tells layouts the preferred size; drawing always uses the actual
         * bounds.
         */
        override fun getIntrinsicWidth() = size

        override fun getIntrinsicHeight() = size

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
