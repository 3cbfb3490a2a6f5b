// Stand-in for ExoPlayer's SimpleExoPlayer: loads and discards the stream's bytes on a thread, tells listeners on the main looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Produces no sound: the stream's bytes are read and discarded, unlike the library's player, which
 * decodes and renders them.
 */
final class SimpleExoPlayer implements ExoPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private Loader loader;

    @Override
    public void addListener(Player.EventListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public synchronized void prepare(MediaSource mediaSource) {
        this.cancelLoad();
        this.loader = new Loader(mediaSource);
        this.setState(STATE_BUFFERING, null);
        this.loader.start();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            this.notifyListeners(null);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return this.playbackState;
    }

    @Override
    public synchronized void stop() {
        this.cancelLoad();
        this.setState(STATE_IDLE, null);
    }

    private void cancelLoad() {
        if (this.loader != null) {
            this.loader.cancel();
            this.loader = null;
        }
    }

    private synchronized void loaded(Loader from, int state, ExoPlaybackException error) {
        if (from == this.loader) {
            this.setState(state, error);
        }
    }

    private void setState(int state, ExoPlaybackException error) {
        if (this.playbackState != state) {
            this.playbackState = state;
            this.notifyListeners(error);
        }
    }

    private void notifyListeners(final ExoPlaybackException error) {
        final boolean playWhenReady = this.playWhenReady;
        final int playbackState = this.playbackState;
        // Listeners always run on the main looper here, while the library uses the looper of the
        // thread that made the player.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : SimpleExoPlayer.this.listeners) {
                    if (error != null) {
                        listener.onPlayerError(error);
                    }
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    private final class Loader extends Thread {
        private final MediaSource mediaSource;
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;

        Loader(MediaSource mediaSource) {
            this.mediaSource = mediaSource;
        }

        void cancel() {
            this.cancelled = true;
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                this.connection = this.mediaSource.open();
                if (this.cancelled) {
                    return;
                }
                int code = this.connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code);
                }
                InputStream in = this.connection.getInputStream();
                byte[] buffer = new byte[8192];
                if (in.read(buffer) != -1) {
                    // READY follows the first successful read, with none of the buffering
                    // threshold the library's load control applies.
                    SimpleExoPlayer.this.loaded(this, STATE_READY, null);
                    while (in.read(buffer) != -1) {
                    }
                }
                SimpleExoPlayer.this.loaded(this, STATE_ENDED, null);
            } catch (Exception e) {
                SimpleExoPlayer.this.loaded(this, STATE_IDLE, new ExoPlaybackException(e));
            } finally {
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }
        }
    }
}
