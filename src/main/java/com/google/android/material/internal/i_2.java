package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

/**
 * Caches the width (c) and ascent height (d) of text measured with paint a; e marks the cache
 * stale. While e is false, c and d belong to the last text measured.
 */
public class i_2 {
    private final com.google.android.material.resources.TextAppearanceFontCallback b = new com.google.android.material.resources.TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            // Any a() report from the font marks the cache stale and notifies the callback.
            i_2.this.e = true;
            b_2 callback = (b_2) i_2.this.f.get();
            if (callback != null) {
                callback.a();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // A synchronous result is ignored here; only a late arrival marks the cache stale and
            // notifies.
            if (!synchronous) {
                i_2.this.e = true;
                b_2 callback = (b_2) i_2.this.f.get();
                if (callback != null) {
                    callback.a();
                }
            }
        }
    };
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    private final TextPaint a = new TextPaint(1);
    private float d;
    private float c;
    private com.google.android.material.resources.TextAppearance g;
    private boolean e = true;
    /**
     * Held weakly, so get() may return null; every use checks for that.
     */
    private WeakReference f = new WeakReference(null);

    public i_2(b_2 callback) {
        i(callback);
    }

    /**
     * Depends only on the current font metrics, not on the text content; null text gives 0.
     */
    private float c(String text) {
        if (text == null) {
            return 0.0f;
        }
        return Math.abs(this.a.getFontMetrics().ascent);
    }

    private float d(CharSequence text) {
        return text == null ? 0.0f : this.a.measureText(text, 0, text.length());
    }

    private void h(String text) {
        this.c = d(text);
        this.d = c(text);
        this.e = false;
    }

    public com.google.android.material.resources.TextAppearance e() {
        return this.g;
    }

    public TextPaint f() {
        return this.a;
    }

    /**
     * When the cache is fresh this returns the cached width even if text differs, so callers call
     * k(true) after changing text.
     */
    public float g(String text) {
        if (!this.e) {
            return this.c;
        }
        h(text);
        return this.c;
    }

    public void i(b_2 callback) {
        this.f = new WeakReference(callback);
    }

    public void j(com.google.android.material.resources.TextAppearance font, Context context) {
        // Passing the current font again does nothing and sends no notification.
        if (this.g != font) {
            this.g = font;
            if (font != null) {
                font.updateMeasureState(context, this.a, this.b);
                b_2 callback = (b_2) this.f.get();
                if (callback != null) {
                    // The callback's drawable state is copied onto the paint between the q and p
                    // calls.
                    this.a.drawableState = callback.getState();
                }
                font.updateDrawState(context, this.a, this.b);
                this.e = true;
            }
            // Notifies even when font is null, though e is only set for a non-null font.
            b_2 callback2 = (b_2) this.f.get();
            if (callback2 != null) {
                callback2.a();
                callback2.onStateChange(callback2.getState());
            }
        }
    }

    public void k(boolean dirty) {
        this.e = dirty;
    }

    public void l(Context context) {
        // Requires a font already set through j; g is null otherwise.
        this.g.updateDrawState(context, this.a, this.b);
    }

    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] state);
    }
}
