/*
 * Text view with the same background as Squarely: a GradientDrawable owned by the view, with
 * corners at 30% of the shorter side and a fill that starts transparent.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** Centred text on a rounded square, as the Squarely buttons draw it. */
public class SquarelyTextView extends AppCompatTextView {
    private final GradientDrawable shape = new GradientDrawable();

    public SquarelyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        shape.setColor(Color.TRANSPARENT);
        setBackground(shape);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shape.setCornerRadius(Math.min(w, h) * 0.3f);
    }

    public void setTextSquarelyTextView(String text) {
        setText(text);
    }

    public void setBackgroundColorSquarelyTextView(int color) {
        // Changes the square's fill, not the view's background, so the rounded corners stay.
        shape.setColor(color);
    }
}
