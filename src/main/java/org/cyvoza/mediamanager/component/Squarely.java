/*
 * Image button whose rounded square background is a GradientDrawable owned by the view. Fill
 * colour and corner radius are changed on that drawable directly, while the icon tint goes through
 * the image tint list and leaves the background alone.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

/** Icon button on a rounded square whose fill and icon colours are set separately. */
public class Squarely extends AppCompatImageView {
    private final GradientDrawable shape = new GradientDrawable();

    public Squarely(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        shape.setColor(Color.TRANSPARENT);
        setBackground(shape);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The corner radius follows the size: a 100x80 view gets 24 px corners.
        shape.setCornerRadius(Math.min(w, h) * 0.3f);
    }

    /** Fill colour of the square; null leaves it transparent. */
    public void setBackgroundTintSquarely(Integer color) {
        shape.setColor(color == null ? Color.TRANSPARENT : color);
    }

    public void setIconTintSquarely(int color) {
        // Tints the icon only, not the square.
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color));
    }

    public void setIconSquarely(Drawable icon) {
        setImageDrawable(icon);
    }
}
