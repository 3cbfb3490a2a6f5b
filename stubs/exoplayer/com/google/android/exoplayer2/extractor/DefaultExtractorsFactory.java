// Stand-in for ExoPlayer's DefaultExtractorsFactory: the stand-in player does not parse the stream, so it holds nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
