/*
 * Lays a draggable thumb over a color seek bar and reports the color under the finger and a thumb
 * offset to a listener. Each touch on the bar clamps the thumb horizontally inside the bar and
 * vertically between the bar and the view's top. It then reads the color at the touch x and
 * rescales the thumb's inner padding from its height. The thumb is lifted while a gesture runs and
 * dropped back on up or cancel. After the first layout pass, the bar's starting color and the
 * padding are applied once, because sizes and positions are known only then. Color and offset are
 * cached so the listener hears only changes.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import databinding.CustomColorPickerSeekBarBinding;

import resources.DrawableIds;

import util.DimensionUtils;

public final class CustomColorPickerSeekBar extends ConstraintLayout {
    /**
     * Optional; callbacks are skipped until setOnSeekBarChangeListener provides a listener.
     */
    private ColorPickerListener changeListener;
    private final CustomColorPickerSeekBarBinding binding;
    /**
     * Last color applied; setColor compares against it to skip repeated tinting and callbacks.
     */
    private int color;
    /**
     * Last offset sent through onPaddingChanged; updateThumbPadding compares against it.
     */
    private int thumbOffset;

    public CustomColorPickerSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        CustomColorPickerSeekBarBinding inflatedBinding = CustomColorPickerSeekBarBinding.inflate(LayoutInflater.from(context), this, true);
        Intrinsics.checkNotNullExpressionValue(inflatedBinding, "inflate(...)");
        this.binding = inflatedBinding;
        // Gives the bar 12dp of padding on both sides.
        float sidePadding = DimensionUtils.dpToPx(12.0f);
        getSeekBar().setPaddingEnd(sidePadding);
        getSeekBar().setPaddingStart(sidePadding);
        // The listener returns true for every event, so the bar receives no touches of its own.
        getSeekBar().setOnTouchListener((view, motionEvent) -> CustomColorPickerSeekBar.onSeekBarTouch(this, view, motionEvent));
        // A one-shot listener that removes itself after the first layout. The Y positions and
        // sizes read by updateThumbPadding are known only after layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CustomColorPickerSeekBar.this.setColor(inflatedBinding.seekBar.getStartingColor());
                CustomColorPickerSeekBar.this.updateThumbPadding();
                CustomColorPickerSeekBar.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private static boolean onSeekBarTouch(CustomColorPickerSeekBar customColorPickerSeekBar, View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(customColorPickerSeekBar, "this$0");
        Intrinsics.checkNotNull(motionEvent);
        customColorPickerSeekBar.setupXPositionOfThumb(motionEvent);
        customColorPickerSeekBar.setupYPositionOfThumb(motionEvent);
        // The color follows the raw touch x, not the clamped thumb x, so it can come from outside
        // the span the thumb covers.
        customColorPickerSeekBar.setColor(motionEvent.getX());
        customColorPickerSeekBar.updateThumbPadding();
        // On up or cancel the thumb drops back onto the bar; every other action lifts it 60dp.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            customColorPickerSeekBar.resetThumbY();
            return true;
        }
        customColorPickerSeekBar.moveThumbUp();
        return true;
    }

    private final float calculateThumbPadding() {
        // Linear interpolation of the container Y between 0, the top bound, and
        // getMinThumbContainerY, its resting place on the bar. At the top the padding is the
        // minimum and at rest it is the maximum. For example, with width 90 (max 30), a minimum of
        // 3px and the thumb halfway, the padding is 0.5 * (30 - 3) + 3 = 16.5.
        return (((getThumbContainer().getY() - 0.0f) / (getMinThumbContainerY() - 0.0f)) * (getMaxPadding() - getMinPadding())) + getMinPadding();
    }

    private final int getMaxPadding() {
        // A third of the container width, with integer division.
        return getThumbContainer().getWidth() / 3;
    }

    private final float getMaxTop() {
        // The upper limit of thumb travel is the view's top edge.
        return 0.0f;
    }

    private final int getMinPadding() {
        return DimensionUtils.dpToPx(1.0f);
    }

    private final float getMinThumbContainerY() {
        // The Y that centres the container vertically on the bar, using integer halves. For
        // example, bar y 100, bar height 40 and container height 60 give 100 + 20 - 30 = 90.
        return getSeekBar().getY() + (getSeekBar().getHeight() / 2) - (getThumbContainer().getHeight() / 2);
    }

    private final CustomColorSeekBar getSeekBar() {
        CustomColorSeekBar customColorSeekBar = this.binding.seekBar;
        Intrinsics.checkNotNullExpressionValue(customColorSeekBar, "seekBar");
        return customColorSeekBar;
    }

    private final View getThumb() {
        View view = this.binding.thumb;
        Intrinsics.checkNotNullExpressionValue(view, "thumb");
        return view;
    }

    private final FrameLayout getThumbContainer() {
        FrameLayout frameLayout = this.binding.thumbContainer;
        Intrinsics.checkNotNullExpressionValue(frameLayout, "thumbContainer");
        return frameLayout;
    }

    private final void moveThumbUp() {
        // Lifts by 60dp but never above getMaxTop. For example, if 60dp is 180px and y is 90, the
        // result -90 is clamped to 0.
        getThumbContainer().setY(RangesKt.coerceAtLeast(getThumbContainer().getY() - DimensionUtils.dpToPx(60.0f), getMaxTop()));
    }

    private final void resetThumbY() {
        getThumbContainer().setY(getMinThumbContainerY());
    }

    private final void setColor(float x) {
        setColor(getSeekBar().getColorAt(x));
    }

    private final void setupXPositionOfThumb(MotionEvent motionEvent) {
        // Centres the thumb on the finger and then clamps it to the bar's edges. With a bar at x 0
        // and width 300 and a container width of 60, touch x 10 gives -20, clamped to 0, and touch
        // x 290 gives 260, clamped to 240.
        float thumbX = motionEvent.getX() - (getThumbContainer().getWidth() / 2);
        if (thumbX < getSeekBar().getX()) {
            getThumbContainer().setX(getSeekBar().getX());
        } else if (thumbX > (getSeekBar().getX() + getSeekBar().getWidth()) - getThumbContainer().getWidth()) {
            getThumbContainer().setX((getSeekBar().getX() + getSeekBar().getWidth()) - getThumbContainer().getWidth());
        } else {
            getThumbContainer().setX(thumbX);
        }
    }

    private final void setupYPositionOfThumb(MotionEvent motionEvent) {
        // The event y is relative to the seek bar, because the listener is attached to it. A
        // positive y puts the thumb back on the bar. Otherwise the thumb follows the finger in
        // parent coordinates by adding the bar's Y, and it stops at the top bound.
        if (motionEvent.getY() > 0.0f) {
            resetThumbY();
        } else if (motionEvent.getY() + getSeekBar().getY() < getMaxTop()) {
            getThumbContainer().setY(getMaxTop());
        } else {
            getThumbContainer().setY(motionEvent.getY() + getSeekBar().getY());
        }
    }

    private final void updateThumbPadding() {
        float thumbPadding = calculateThumbPadding();
        // The offset is half the container width minus the padding, truncated. For example, width
        // 90 and padding 16.5 give 45 - 16.5 = 28.5, which becomes 28.
        int offset = (int) ((getThumbContainer().getWidth() / 2) - thumbPadding);
        // An unchanged offset also skips reapplying the padding, so padding moves only in whole
        // offset steps.
        if (this.thumbOffset == offset) {
            return;
        }
        this.thumbOffset = offset;
        ColorPickerListener colorPickerListener = this.changeListener;
        if (colorPickerListener != null) {
            colorPickerListener.onPaddingChanged(offset);
        }
        // The fractional padding is truncated and applied equally on all four sides.
        int paddingPx = (int) thumbPadding;
        getThumbContainer().setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    public final void setOnSeekBarChangeListener(ColorPickerListener colorPickerListener) {
        Intrinsics.checkNotNullParameter(colorPickerListener, "listener");
        this.changeListener = colorPickerListener;
    }

    private final void setColor(int color) {
        if (this.color == color) {
            return;
        }
        this.color = color;
        ColorPickerListener colorPickerListener = this.changeListener;
        if (colorPickerListener != null) {
            colorPickerListener.onColorChanged(color);
        }
        // mutate gives the tint its own drawable state, so other uses of the same resource are not
        // recoloured. SRC_IN keeps the drawable's shape filled with the color.
        Drawable drawable = ContextCompat.getDrawable(getContext(), DrawableIds.thumbDrawable);
        Intrinsics.checkNotNull(drawable);
        Drawable thumbDrawable = drawable.mutate();
        thumbDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN));
        getThumb().setBackground(thumbDrawable);
    }

    /**
     * onPaddingChanged receives the offset computed in updateThumbPadding, half the width minus
     * the padding, not the padding itself.
     */
    public interface ColorPickerListener {
        void onColorChanged(int color);

        void onPaddingChanged(int padding);
    }
}
