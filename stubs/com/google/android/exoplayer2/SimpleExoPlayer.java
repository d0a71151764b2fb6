// Stand-in for ExoPlayer 2's SimpleExoPlayer (ExoPlayer 2 is not served by any registry): plays one
// MediaItem on android.media.MediaPlayer, honours its clip range and repeat-one, and reports the
// Player.Listener events PlayerFragment uses. Positions and duration are relative to the clip.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = -9223372036854775807L;

    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) mediaPlayer.setDisplay(null);
        }
    };
    private MediaPlayer mediaPlayer;
    private MediaItem mediaItem;
    private SurfaceHolder surfaceHolder;
    private PlaybackException playerError;
    private boolean playWhenReady;
    private boolean playing;
    private int state = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private long pendingPositionMs;

    // Watches the clip end while playing; MediaPlayer itself only stops at the end of the file.
    private final Runnable clipEndWatcher = new Runnable() {
        @Override
        public void run() {
            if (!playing || mediaPlayer == null) return;
            long end = clipEndMs();
            if (end != MediaItem.TIME_END_OF_SOURCE && mediaPlayer.getCurrentPosition() >= end) {
                onEndReached();
            } else {
                // The clip end is polled every 20 ms, so playback can run a little past it before
                // stopping or looping, while ExoPlayer's clipping ends the stream at the clip end
                // itself.
                handler.postDelayed(this, 20);
            }
        }
    };

    private SimpleExoPlayer(DefaultMediaSourceFactory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
    }

    public static final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public SimpleExoPlayer build() {
            if (mediaSourceFactory == null) {
                mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context, "ExoPlayer"));
            }
            return new SimpleExoPlayer(mediaSourceFactory);
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem item, boolean resetPosition) {
        releaseMediaPlayer();
        mediaItem = item;
        if (resetPosition) pendingPositionMs = 0;
        setState(STATE_IDLE);
    }

    public void prepare() {
        if (mediaItem == null || mediaPlayer != null) return;
        playerError = null;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            long start = mediaItem.clipStartPositionMs + pendingPositionMs;
            // MediaPlayer.seekTo(int) seeks to the previous sync frame, so playback can start
            // before the clip start or the asked position, while ExoPlayer seeks exactly by
            // default.
            if (start > 0) p.seekTo((int) start);
            setState(STATE_READY);
            updatePlaying();
        });
        mp.setOnCompletionListener(p -> onEndReached());
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            VideoSize size = new VideoSize(width, height);
            for (Player.Listener l : listeners) l.onVideoSizeChanged(size);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            // The error code here is MediaPlayer's what value, or 0 when the source fails to open,
            // and not one of ExoPlayer's ERROR_CODE constants.
            fail(new PlaybackException("MediaPlayer error " + what + "/" + extra, null, what));
            return true;
        });
        try {
            mediaSourceFactory.open(mp, mediaItem.uri);
            if (surfaceHolder != null) mp.setDisplay(surfaceHolder);
            setState(STATE_BUFFERING);
            mp.prepareAsync();
        } catch (Exception e) {
            fail(new PlaybackException(e.getMessage(), e, 0));
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getCurrentPosition() {
        if (mediaPlayer == null || state == STATE_IDLE || state == STATE_BUFFERING) return pendingPositionMs;
        return Math.max(0, mediaPlayer.getCurrentPosition() - mediaItem.clipStartPositionMs);
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        if (mediaPlayer == null || (state != STATE_READY && state != STATE_ENDED)) return TIME_UNSET;
        long end = clipEndMs();
        long fileDuration = mediaPlayer.getDuration();
        return (end == MediaItem.TIME_END_OF_SOURCE ? fileDuration : Math.min(end, fileDuration)) - mediaItem.clipStartPositionMs;
    }

    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    public void seekTo(long positionMs) {
        pendingPositionMs = Math.max(0, positionMs);
        if (mediaPlayer != null && (state == STATE_READY || state == STATE_ENDED)) {
            // As on prepare, this lands on the previous sync frame rather than on the exact
            // position that ExoPlayer seeks to by default.
            mediaPlayer.seekTo((int) (mediaItem.clipStartPositionMs + pendingPositionMs));
            if (state == STATE_ENDED) setState(STATE_READY);
            updatePlaying();
        }
        for (Player.Listener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
    }

    public PlaybackException getPlayerError() {
        return playerError;
    }

    public void stop() {
        releaseMediaPlayer();
        setState(STATE_IDLE);
    }

    public void clearMediaItems() {
        releaseMediaPlayer();
        mediaItem = null;
        pendingPositionMs = 0;
    }

    public void release() {
        releaseMediaPlayer();
        listeners.clear();
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = null;
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        if (surfaceHolder == null) return;
        surfaceHolder.addCallback(surfaceCallback);
        if (mediaPlayer != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null && surfaceHolder == surfaceView.getHolder()) setVideoSurfaceView(null);
        if (mediaPlayer != null) mediaPlayer.setDisplay(null);
    }

    private long clipEndMs() {
        return mediaItem == null ? MediaItem.TIME_END_OF_SOURCE : mediaItem.clipEndPositionMs;
    }

    private void onEndReached() {
        if (repeatMode == REPEAT_MODE_ONE && mediaPlayer != null) {
            mediaPlayer.seekTo((int) mediaItem.clipStartPositionMs);
            if (!mediaPlayer.isPlaying()) mediaPlayer.start();
            for (Player.Listener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_AUTO_TRANSITION);
            handler.postDelayed(clipEndWatcher, 20);
            return;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        setState(STATE_ENDED);
        updatePlaying();
    }

    private void fail(PlaybackException error) {
        playerError = error;
        releaseMediaPlayer();
        for (Player.Listener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
        updatePlaying();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        for (Player.Listener l : listeners) l.onPlayerStateChanged(playWhenReady, newState);
    }

    // Starts or pauses the MediaPlayer to match playWhenReady and the state, and reports a change.
    private void updatePlaying() {
        boolean shouldPlay = playWhenReady && state == STATE_READY && mediaPlayer != null;
        if (mediaPlayer != null && state == STATE_READY) {
            if (shouldPlay && !mediaPlayer.isPlaying()) mediaPlayer.start();
            if (!shouldPlay && mediaPlayer.isPlaying()) mediaPlayer.pause();
        }
        if (shouldPlay == playing) return;
        playing = shouldPlay;
        if (playing) handler.post(clipEndWatcher);
        else handler.removeCallbacks(clipEndWatcher);
        for (Player.Listener l : listeners) l.onIsPlayingChanged(playing);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer == null) return;
        if (state == STATE_READY || state == STATE_ENDED) pendingPositionMs = getCurrentPosition();
        mediaPlayer.release();
        mediaPlayer = null;
        updatePlaying();
    }
}
