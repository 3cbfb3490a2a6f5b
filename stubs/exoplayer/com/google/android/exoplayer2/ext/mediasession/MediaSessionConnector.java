// Stand-in for ExoPlayer's MediaSessionConnector: forwards the media session's play, pause and stop to a playback controller.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;

public class MediaSessionConnector {
    private Player player;

    public MediaSessionConnector(MediaSessionCompat mediaSession, final PlaybackController playbackController) {
        // Only play, pause and stop reach the controller here, and setPlayer ignores its preparer
        // and provider; ExoPlayer's connector also routes seeks, rewinds, repeat, shuffle and
        // commands.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                playbackController.onPlay(MediaSessionConnector.this.player);
            }

            @Override
            public void onPause() {
                playbackController.onPause(MediaSessionConnector.this.player);
            }

            @Override
            public void onStop() {
                playbackController.onStop(MediaSessionConnector.this.player);
            }
        });
    }

    public void setPlayer(Player player, Object playbackPreparer, Object customActionProvider) {
        this.player = player;
    }

    public interface PlaybackController {
        void onPlay(Player player);

        void onPause(Player player);

        void onStop(Player player);

        long getSupportedPlaybackActions(Player player);

        String[] getCommands();

        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);

        void onSetShuffleMode(Player player, int shuffleMode);

        void onSetRepeatMode(Player player, int repeatMode);

        void onFastForward(Player player);

        void onRewind(Player player);

        void onSeekTo(Player player, long position);
    }
}
