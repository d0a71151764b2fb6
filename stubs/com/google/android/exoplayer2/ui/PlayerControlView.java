// Stand-in for ExoPlayer 2's PlayerControlView (ExoPlayer 2 is not served by any registry): only
// the visibility listener that PlayerView reports to.
package com.google.android.exoplayer2.ui;

public final class PlayerControlView {
    /**
     * ExoPlayer's is a view, but this one is never built.
     */
    private PlayerControlView() {}

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
