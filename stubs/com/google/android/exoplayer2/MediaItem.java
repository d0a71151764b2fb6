// Stand-in for ExoPlayer 2's MediaItem (ExoPlayer 2 is not served by any registry): a URI with an
// optional clip range in milliseconds.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

    final Uri uri;
    final long clipStartPositionMs;
    final long clipEndPositionMs;

    private MediaItem(Uri uri, long clipStartPositionMs, long clipEndPositionMs) {
        this.uri = uri;
        this.clipStartPositionMs = clipStartPositionMs;
        this.clipEndPositionMs = clipEndPositionMs;
    }

    public static final class Builder {
        private Uri uri;
        private long clipStartPositionMs = 0;
        private long clipEndPositionMs = TIME_END_OF_SOURCE;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setClipStartPositionMs(long startPositionMs) {
            // No check here rejects a negative start, which ExoPlayer's builder refuses with an
            // exception.
            this.clipStartPositionMs = startPositionMs;
            return this;
        }

        public Builder setClipEndPositionMs(long endPositionMs) {
            this.clipEndPositionMs = endPositionMs;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, clipStartPositionMs, clipEndPositionMs);
        }
    }
}
