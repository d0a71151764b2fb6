// Stand-in for ExoPlayer 2's DefaultMediaSourceFactory (ExoPlayer 2 is not served by any registry):
// hands a MediaItem's URI to the player's MediaPlayer through its data source factory.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public final class DefaultMediaSourceFactory {
    private final DefaultDataSourceFactory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultDataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public void open(MediaPlayer mediaPlayer, Uri uri) throws IOException {
        mediaPlayer.setDataSource(dataSourceFactory.context, uri, dataSourceFactory.requestHeaders());
    }
}
