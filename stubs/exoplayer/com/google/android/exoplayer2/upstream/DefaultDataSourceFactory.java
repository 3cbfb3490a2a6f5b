// Stand-in for ExoPlayer's DefaultDataSourceFactory: opens HTTP(S) connections that send the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultDataSourceFactory {
    private final String userAgent;

    /**
     * Ignores the context, which ExoPlayer uses for local and content URIs.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public HttpURLConnection open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", this.userAgent);
        return connection;
    }
}
