/*
 * Wraps one ExoPlayer that streams a single sender and keeps it in step with the service that owns
 * it, Android audio focus and a media session. Playback starts and stops through startPlaying and
 * stopPlaying, which service intents, media-session controls and audio-focus callbacks all call.
 * Player state changes flow back into the service's notification and buffering indicator, and
 * player errors tear the whole service down. A one-second timer drives BitradioPlayerListen to
 * count listening time. The sender must be set with updatePlayingSender first, or startPlaying
 * does nothing beyond refreshing the notification.
 */
package io.garravio.bitradio.BitradioPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import io.garravio.bitradio.Entity.SenderEntity;
import io.garravio.bitradio.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BitradioPlayer implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {
    private ExoPlayer exoPlayer;
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Static, so every instance shares it and each constructor overwrites it; here it is only used
     * to request audio focus.
     */
    private static AudioManager audioManager;
    private String logTag = "APSTEST";
    /**
     * Together with resumeOnFocusGain, decides whether regaining audio focus restarts playback;
     * both flags are written under focusLock.
     */
    private boolean playbackDelayed = false;
    private boolean resumeOnFocusGain = false;
    private final Object focusLock = new Object();
    private BitradioPlayerListen bitradioPlayerListen;
    /**
     * Runs the once-per-second tick; once reset cancels it, it cannot be scheduled again, and the
     * service then drops this instance.
     */
    private final Timer timer = new Timer();
    /**
     * Sender to play; while it is null, startPlaying skips playback and only refreshes the
     * notification.
     */
    @Nullable SenderEntity playingSender= null;
    BitradioPlayerService bitradioPlayerService;
    @Nullable
    MediaSessionCompat mediaSessionCompat;

    /**
     * Builds the player and media session against the service context and starts the tick timer at
     * once with delay 0, so ticking begins at construction rather than at playback; the counter
     * ignores ticks while nothing plays.
     */
    BitradioPlayer(BitradioPlayerService s) {
        this.bitradioPlayerService = s;
        TrackSelector trackSelector = new DefaultTrackSelector();
        LoadControl loadControl = new DefaultLoadControl();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.bitradioPlayerService);
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this.bitradioPlayerService, renderersFactory, trackSelector, loadControl);
        exoPlayer.addListener(this);
        audioManager = (AudioManager) this.bitradioPlayerService.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mediaSessionCompat = new MediaSessionCompat(this.bitradioPlayerService, this.bitradioPlayerService.getPackageName());
        // Maps the media session's transport controls onto this class: play goes through
        // startPlaying, so focus and locks are handled; pause and stop both go through
        // stopPlaying; every other control is a no-op.
        MediaSessionConnector.PlaybackController playbackController = new MediaSessionConnector.PlaybackController() {
            @Override
            public void onPlay(Player player) {
                startPlaying();
            }

            @Override
            public void onPause(Player player) {
                stopPlaying();
            }

            @Override
            public void onStop(Player player) {
                stopPlaying();
            }

            @Override
            public long getSupportedPlaybackActions(@Nullable Player player) {
                // Only play, pause, play/pause and stop are advertised, so the session reports no
                // seek, skip or shuffle actions.
                return PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
            }

            @Override
            public String[] getCommands() {
                return new String[0];
            }

            @Override
            public void onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {

            }

            @Override
            public void onSetShuffleMode(Player player, int shuffleMode) {

            }

            @Override
            public void onSetRepeatMode(Player player, int repeatMode) {

            }

            @Override
            public void onFastForward(Player player) {

            }

            @Override
            public void onRewind(Player player) {

            }

            @Override
            public void onSeekTo(Player player, long position) {

            }
        };
        mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat, playbackController);

        bitradioPlayerListen = new BitradioPlayerListen();
        bitradioPlayerListen.setBitradioPlayer(this);

        // The timer fires on its own background thread; posting to the main looper makes
        // BitradioPlayerListen query the player and preferences on the main thread. The 1000 ms
        // period gives one tick per second, which the listen counter counts as one second.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(bitradioPlayerListen);
            }
        }, 0, 1000);

    }

    public ExoPlayer getExoPlayer(){
        return this.exoPlayer;
    }

    void updatePlayingSender(SenderEntity sender){
        this.playingSender = sender;
    }



    @Override
    public void onAudioFocusChange(int focusChange) {

        // GAIN restarts only when an earlier loss marked playback for resumption; permanent LOSS
        // stops and forgets any resumption; LOSS_TRANSIENT stops but sets resumeOnFocusGain so the
        // next GAIN restarts; a duckable loss leaves playback as it is.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(logTag, "Audiofocus gain");
                if (playbackDelayed || resumeOnFocusGain) {
                    synchronized (focusLock) {
                        playbackDelayed = false;
                        resumeOnFocusGain = false;
                    }
                    startPlaying();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(logTag, "Audiofocus_LOSS");
                synchronized (focusLock) {
                    resumeOnFocusGain = false;
                    playbackDelayed = false;
                }
                stopPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(logTag, "Audiofocus_LOSS_TRANSIENT");
                synchronized (focusLock) {
                    resumeOnFocusGain = true;
                    playbackDelayed = false;
                }
                stopPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
               Log.d(logTag, "AudioFocus: " + focusChange);
        }

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        bitradioPlayerService.updateBufferingIndicator();
        bitradioPlayerService.setNotification(true);
        if (playbackState == Player.STATE_ENDED){
            bitradioPlayerService.setNotification(false);
        }

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        error.printStackTrace();
        bitradioPlayerService.clearService();
    }

    /**
     * Requests permanent music focus and acts only when it is granted: acquires the service's
     * locks, prepares the sender's media source from scratch, starts playback and attaches the
     * player to the session. Any exception during this tears the service down. The notification is
     * refreshed in every case, including when no sender is set or focus is denied.
     */
    void startPlaying(){
        if(playingSender!=null){
            Log.d(logTag,"OK PLAING NOW WITH SERVICE");
            int result = audioManager.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                try {
                    if (this.bitradioPlayerService.wifiLock != null)
                        this.bitradioPlayerService.wifiLock.acquire();
                    if (this.bitradioPlayerService.wakeLock != null)
                        this.bitradioPlayerService.wakeLock.acquire();
                    Log.d(logTag, playingSender.getSenderURL());
                    exoPlayer.prepare(playingSender.getMediaSource(this.bitradioPlayerService));
                    exoPlayer.setPlayWhenReady(true);
                    // The session routes controls only while a player is attached; stopPlaying
                    // detaches it again.
                    this.mediaSessionConnector.setPlayer(this.getExoPlayer(), null, null);
                    if (this.mediaSessionCompat != null)
                        this.mediaSessionCompat.setActive(true);
                } catch (Exception e) {
                    this.bitradioPlayerService.clearService();
                    Log.d(logTag, "Failed to prepare");
                }
            }
        }
        this.bitradioPlayerService.setNotification(true);
    }

    /**
     * Detaches and deactivates the session, halts the stream, leaves the notification posted but
     * no longer in the foreground, and resets the play button in the main UI.
     */
    void stopPlaying() {
        this.mediaSessionConnector.setPlayer(null, null, null);
        if (this.mediaSessionCompat!=null)
            this.mediaSessionCompat.setActive(false);
        // stop() runs only while the player is ready and playing; clearing playWhenReady
        // afterwards pauses it in every other state, for example while it is still buffering.
        if (exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            exoPlayer.stop();
        }
        exoPlayer.setPlayWhenReady(false);
        this.bitradioPlayerService.setNotification(false);
        // MainActivity.playerFragment is static and must already be set, because this also runs
        // from focus-loss and session callbacks.
        MainActivity.playerFragment.changePlayButton("play");

    }

    /**
     * Used when the service clears itself: stops playback and ends this instance's listen tick for
     * good.
     */
    void reset() {
        stopPlaying();
        timer.cancel();

    }
}
