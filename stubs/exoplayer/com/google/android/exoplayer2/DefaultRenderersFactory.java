// Stand-in for ExoPlayer's DefaultRenderersFactory: the audio output is the device's, so it builds nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
