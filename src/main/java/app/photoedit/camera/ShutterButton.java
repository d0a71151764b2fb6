/*
 * Custom-drawn shutter view that turns touches into delegate calls and shows the recording state.
 * onTouchEvent schedules the longPress runnable on each press, and the release chooses between a
 * tap, nothing or a discard from whether the long press fired and where the finger lifted. State
 * is set from outside through setState; the button changes it itself only when discarding.
 * discFraction scales the inner disc and is animated between 0.8 and 0.5.
 */
package app.photoedit.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The round shutter. A tap is onRecordToggle, a long press onRecordStart; releasing a long press
 * outside the button while recording is onDiscard. It draws a white ring around a disc that is
 * white by default and a smaller red one while recording.
 */
public class ShutterButton extends View {

    public enum State {
        DEFAULT,
        RECORDING
    }

    public interface Delegate {
        void onDiscard();

        void onRecordStart();

        void onRecordToggle();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One instance, so removeCallbacks cancels exactly the runnable that postDelayed scheduled.
     */
    private final Runnable longPress = this::onLongPress;
    private Delegate delegate;
    private State state = State.DEFAULT;
    /**
     * Inner disc radius as a fraction of the ring radius.
     */
    private float discFraction = 0.8f;
    /**
     * Set once the long-press delay elapsed during the current touch; reset on every ACTION_DOWN.
     */
    private boolean longPressed;

    public ShutterButton(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        discPaint.setColor(Color.WHITE);
        setClickable(true);
        setLongClickable(true);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public State getState() {
        return state;
    }

    public void setState(State state, boolean animated) {
        this.state = state;
        // The colour switches at once; only the size is animated.
        discPaint.setColor(state == State.RECORDING ? Color.RED : Color.WHITE);
        float target = state == State.RECORDING ? 0.5f : 0.8f;
        if (animated) {
            // Starts from the current fraction, so a change mid-animation continues from where the
            // disc is.
            ValueAnimator animator = ValueAnimator.ofFloat(discFraction, target).setDuration(150);
            animator.addUpdateListener(a -> {
                discFraction = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            discFraction = target;
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        // Also reached by accessibility or programmatic clicks, not only through onTouchEvent.
        super.performClick();
        if (delegate != null) {
            delegate.onRecordToggle();
        }
        return true;
    }

    @Override
    public boolean performLongClick() {
        super.performLongClick();
        if (delegate != null) {
            delegate.onRecordStart();
        }
        return true;
    }

    private void onLongPress() {
        longPressed = true;
        performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                setPressed(true);
                // A release before the system long-press timeout counts as a tap.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                setPressed(false);
                // Edges count as inside; e.g. on a 100-pixel-wide view x = 100 is inside and x =
                // 101 is not.
                boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() <= getWidth() && event.getY() <= getHeight();
                // A long press released inside, or released outside while not recording, does
                // nothing on release.
                if (!longPressed && inside) {
                    performClick();
                } else if (longPressed && !inside && state == State.RECORDING) {
                    setState(State.DEFAULT, true);
                    if (delegate != null) {
                        delegate.onDiscard();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pending long press and never clicks or discards.
                removeCallbacks(longPress);
                setPressed(false);
                return true;
            default:
                // Returning true for every action keeps the view receiving the rest of the
                // gesture.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring is inset by its stroke; e.g. a 100 x 100 view at density 2 has stroke 8 and
        // radius 50 - 8 = 42.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // With radius 42 the disc is 33.6 idle, 30.24 while pressed and 21 while recording.
        canvas.drawCircle(cx, cy, radius * discFraction * (isPressed() ? 0.9f : 1f), discPaint);
    }
}
