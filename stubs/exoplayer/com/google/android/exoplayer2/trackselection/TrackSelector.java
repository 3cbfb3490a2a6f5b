// Stand-in for ExoPlayer's TrackSelector: the stand-in player has one stream and selects nothing.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
