/*
 * Text view that runs its text through EmojiProcessor, which sizes emoji with this view's own
 * paint, before showing it. applyText shows the processed result when at least one emoji was found
 * and the original text otherwise. It can also switch on the shared movement method with unlimited
 * lines. When the processor invokes its callback, a runnable from the caller is passed to
 * removeCallbacks and then to postDelayed with 100 ms.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import app.emoji.EmojiProcessor;
import app.emoji.EmojiResult;

import util.DimensionUtils;
import util.MovementMethods;

public class EmojiTextView extends CustomTextView {
    /**
     * When true, the next applyText that asks for a movement method skips that setup once and then
     * resets the flag.
     */
    boolean suppressMovement = false;
    private CharSequence displayedText;
    private int emojiSize;
    EmojiResult emojiResult;
    private TextPaint paint;
    Context context;

    public EmojiTextView(Context context, AttributeSet set) {
        super(context, set);
        initEmojiPaint();
        this.context = context;
    }

    private void initEmojiPaint() {
        // The emoji size is 14dp plus 5dp, that is 19dp converted to pixels.
        emojiSize = DimensionUtils.dpToPx(14.0f) + DimensionUtils.dpToPx(5.0f);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(emojiSize);
    }

    private CharSequence processEmojis(CharSequence charSequence, Runnable runnable) {
        // Result of the most recent processing, kept in a field.
        emojiResult = EmojiProcessor.process(context, this, charSequence, paint, false, view -> {
            if (runnable != null) {
                DimensionUtils.removeCallbacks(runnable);
                DimensionUtils.postDelayed(runnable, 100L);
            }
        });
        // A count of 0 returns the input unchanged, so text without emoji is not replaced.
        return emojiResult.getCount() > 0 ? emojiResult.getText() : charSequence;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Updates both the field and the paint so that later processing uses the new size; text
     * already shown is not reprocessed.
     */
    public void setEmojiSize(int emojiSize) {
        this.emojiSize = emojiSize;
        paint.setTextSize(emojiSize);
    }

    public void setFutureText(CharSequence charSequence) {
        // Shows text without a movement method and without a callback.
        applyText(charSequence, false, null);
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        super.setText(charSequence, bufferType);
    }

    public void applyText(CharSequence charSequence, boolean withMovementMethod, Runnable runnable) {
        try {
            // Null or empty input is ignored, and the view keeps its previous text.
            if (!TextUtils.isEmpty(charSequence)) {
                displayedText = processEmojis(charSequence, runnable);
                setText(displayedText);
                if (withMovementMethod) {
                    // With non-empty text only suppressMovement can reach this branch, and it
                    // consumes the flag.
                    if (TextUtils.isEmpty(charSequence) || suppressMovement) {
                        suppressMovement = false;
                        return;
                    }
                    setMovementMethod(MovementMethods.getInstance());
                    // After the movement method is set, plain clicks and long clicks on the view
                    // itself are turned off.
                    setClickable(false);
                    setLongClickable(false);
                    setMaxLines(Integer.MAX_VALUE);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the view keeps whatever text was set
            // before the failure.
            e.printStackTrace();
        }
    }
}
