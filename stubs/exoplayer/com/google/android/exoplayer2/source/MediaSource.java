// Stand-in for ExoPlayer's MediaSource: a stream the player opens as an HTTP(S) connection.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface MediaSource {
    HttpURLConnection open() throws IOException;
}
