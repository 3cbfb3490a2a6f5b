// Stand-in for ExoPlayer's ExoPlaybackException: a playback failure wrapping its cause.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
