/*
 * Measures text with one TextPaint for a host drawable and caches the result until marked dirty.
 * setTextAppearance loads a font into the paint through updateMeasureState and updateDrawState,
 * marks the cache dirty and tells the delegate; a font arriving later does the same through
 * fontCallback. getTextWidth recomputes width and height only while the dirty flag is set, then
 * clears it. The delegate is held weakly, so a collected host just stops receiving notifications.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

/**
 * Caches the width and ascent height of text measured with textPaint; textSizeDirty marks the
 * cache stale. While it is false, textWidth and textHeight belong to the last text measured.
 */
public class TextMeasureHelper {
    /**
     * Passed to the TextAppearance calls so that font loading can report back after those calls
     * return.
     */
    private final com.google.android.material.resources.TextAppearanceFontCallback fontCallback = new com.google.android.material.resources.TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            // A failed font retrieval marks the cache stale and notifies the delegate.
            TextMeasureHelper.this.textSizeDirty = true;
            TextDrawableDelegate callback = TextMeasureHelper.this.delegate.get();
            if (callback != null) {
                callback.onTextSizeChange();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // A synchronous result is ignored here; only a late arrival marks the cache stale and
            // notifies.
            if (!synchronous) {
                TextMeasureHelper.this.textSizeDirty = true;
                TextDrawableDelegate callback = TextMeasureHelper.this.delegate.get();
                if (callback != null) {
                    callback.onTextSizeChange();
                }
            }
        }
    };
    /**
     * The same instance for the helper's whole life; getTextPaint hands out this object, so caller
     * changes to it show up in the next measurement after the cache turns dirty.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float textHeight;
    private float textWidth;
    private com.google.android.material.resources.TextAppearance textAppearance;
    /**
     * Starts true so that the first getTextWidth call measures instead of returning 0.
     */
    private boolean textSizeDirty = true;
    /**
     * Held weakly, so get() may return null; every use checks for that.
     */
    private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

    public TextMeasureHelper(TextDrawableDelegate callback) {
        setDelegate(callback);
    }

    /**
     * Depends only on the current font metrics, not on the text content; null text gives 0.
     */
    private float calculateTextHeight(String text) {
        if (text == null) {
            return 0.0f;
        }
        // Ascent is negative above the baseline, so its absolute value is the height; descent is
        // left out.
        return Math.abs(this.textPaint.getFontMetrics().ascent);
    }

    private float calculateTextWidth(CharSequence text) {
        return text == null ? 0.0f : this.textPaint.measureText(text, 0, text.length());
    }

    private void refreshTextDimens(String text) {
        this.textWidth = calculateTextWidth(text);
        this.textHeight = calculateTextHeight(text);
        // Only this method clears the flag; setTextSizeDirty and the font paths set it.
        this.textSizeDirty = false;
    }

    public com.google.android.material.resources.TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * When the cache is fresh this returns the cached width even if text differs, so callers call
     * setTextSizeDirty(true) after changing text.
     */
    public float getTextWidth(String text) {
        // e.g. after "abc" measured 30, a call with "abcdef" still returns 30 until the flag is
        // set again.
        if (!this.textSizeDirty) {
            return this.textWidth;
        }
        refreshTextDimens(text);
        return this.textWidth;
    }

    public void setDelegate(TextDrawableDelegate callback) {
        // Replaces any earlier delegate; passing null stops all notifications.
        this.delegate = new WeakReference<>(callback);
    }

    public void setTextAppearance(com.google.android.material.resources.TextAppearance font, Context context) {
        // Passing the current font again does nothing and sends no notification.
        if (this.textAppearance != font) {
            this.textAppearance = font;
            if (font != null) {
                font.updateMeasureState(context, this.textPaint, this.fontCallback);
                TextDrawableDelegate callback = this.delegate.get();
                if (callback != null) {
                    // The callback's drawable state is copied onto the paint between the
                    // updateMeasureState and updateDrawState calls.
                    this.textPaint.drawableState = callback.getState();
                }
                font.updateDrawState(context, this.textPaint, this.fontCallback);
                this.textSizeDirty = true;
            }
            // Notifies even when font is null, though textSizeDirty is only set for a non-null font.
            TextDrawableDelegate callback = this.delegate.get();
            if (callback != null) {
                // Size change is reported before state change; the boolean from onStateChange is
                // not used.
                callback.onTextSizeChange();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void setTextSizeDirty(boolean dirty) {
        // Callers set true after changing text or paint so the next getTextWidth remeasures.
        this.textSizeDirty = dirty;
    }

    public void updateTextPaintDrawState(Context context) {
        // Requires a font already set through setTextAppearance; textAppearance is null otherwise.
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }

    public interface TextDrawableDelegate {
        void onTextSizeChange();

        int[] getState();

        boolean onStateChange(int[] state);
    }
}
