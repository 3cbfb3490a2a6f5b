// Stand-in for ExoPlayer's LoadControl: the stand-in player loads without buffer limits.
package com.google.android.exoplayer2;

public interface LoadControl {
}
