// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (ExoPlayer 2 is not served by any registry):
// holds the context and the user agent that the player sends when it opens a network URI.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public final class DefaultDataSourceFactory {
    public final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    public Map<String, String> requestHeaders() {
        return Collections.singletonMap("User-Agent", userAgent);
    }
}
