// Stand-in for ExoPlayer's DefaultTrackSelector: holds no settings.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
}
