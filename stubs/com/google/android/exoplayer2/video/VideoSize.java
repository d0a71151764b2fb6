// Stand-in for ExoPlayer 2's VideoSize (ExoPlayer 2 is not served by any registry).
package com.google.android.exoplayer2.video;

/**
 * Lacks ExoPlayer's rotation and aspect fields.
 */
public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
