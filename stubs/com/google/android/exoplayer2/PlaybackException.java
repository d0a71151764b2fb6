// Stand-in for ExoPlayer 2's PlaybackException (ExoPlayer 2 is not served by any registry).
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {
    /**
     * Lacks ExoPlayer's timestampMs field.
     */
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
