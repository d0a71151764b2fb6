/*
 * Draws a horizontal colour bar and reports which colour lies under a point. onDraw fills the bar
 * with a gradient over evenly spaced COLORS stops. getColorAt interpolates between the same stops,
 * so both depend on the same start and end padding.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** Colour bar from white through the hues to black, inset by a start and an end padding. */
public class CustomColorSeekBar extends View {
    /**
     * Eight stops, so seven equal segments across the bar.
     */
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float paddingStart;
    private float paddingEnd;

    public CustomColorSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setPaddingStart(float padding) {
        paddingStart = padding;
        invalidate();
    }

    public void setPaddingEnd(float padding) {
        paddingEnd = padding;
        invalidate();
    }

    /**
     * The colour at the bar's left end.
     */
    public int getStartingColor() {
        return COLORS[0];
    }

    /** Colour under x (in this view's coordinates), clamped to the bar's ends. */
    public int getColorAt(float x) {
        float width = getWidth() - paddingStart - paddingEnd;
        if (width <= 0) {
            return COLORS[0];
        }
        // For example, inner width 700 and x 150 past the start padding give 150 / 700 × 7 = 1.5:
        // index 1 and fraction 0.5, halfway from red to yellow, rgb(255, 128, 0).
        float position = Math.max(0f, Math.min(1f, (x - paddingStart) / width)) * (COLORS.length - 1);
        // At the far end, position is 7, which would point past the last stop; clamping it to 6
        // with fraction 1 returns black.
        int index = Math.min((int) position, COLORS.length - 2);
        float fraction = position - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getWidth() - paddingEnd;
        if (right <= paddingStart) {
            return;
        }
        // A null positions array spreads the colours evenly, matching the segments getColorAt
        // uses.
        paint.setShader(new LinearGradient(paddingStart, 0, right, 0, COLORS, null, Shader.TileMode.CLAMP));
        // A radius of half the height gives round ends.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(paddingStart, 0, right, getHeight(), radius, radius, paint);
    }
}
