// Stand-in for ExoPlayer 2's PlayerView (ExoPlayer 2 is not served by any registry): a FrameLayout
// with a SurfaceView that the player renders into. The controller is a visibility state: a click
// toggles it while the controller is in use, hideController() hides it, and each change is reported
// to the visibility listener.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private Player player;
    private boolean useController = true;
    private boolean controllerVisible;
    private PlayerControlView.VisibilityListener visibilityListener;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.clearVideoSurfaceView(surfaceView);
        this.player = player;
        if (player != null) player.setVideoSurfaceView(surfaceView);
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public void hideController() {
        setControllerVisible(false);
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    // The real view forwards these to a GLSurfaceView only; a plain SurfaceView needs neither.
    public void onResume() {}

    public void onPause() {}

    @Override
    public boolean performClick() {
        // The controller shows only on a click here, while ExoPlayer's view also shows it by
        // itself when playback starts, pauses or ends, and hides it after a timeout.
        if (useController && player != null) setControllerVisible(!controllerVisible);
        return super.performClick();
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible == visible) return;
        controllerVisible = visible;
        if (visibilityListener != null) visibilityListener.onVisibilityChange(visible ? View.VISIBLE : View.GONE);
    }
}
