// Stand-in for ExoPlayer 2's Player interface (ExoPlayer 2 is not served by any registry): the
// listener events, states and repeat mode that PlayerFragment uses, and the surface hook PlayerView needs.
package com.google.android.exoplayer2;

import android.view.SurfaceView;

import com.google.android.exoplayer2.video.VideoSize;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;

    void setVideoSurfaceView(SurfaceView surfaceView);

    void clearVideoSurfaceView(SurfaceView surfaceView);

    interface Listener {
        default void onPositionDiscontinuity(int reason) {}

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlayerError(PlaybackException error) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}
    }
}
