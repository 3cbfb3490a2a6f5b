// Stand-in for ExoPlayer's DefaultLoadControl: holds no settings.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
