/*
 * Android service that hosts the BitradioPlayer and keeps it running in the background. Started
 * intents with the play, pause and stop actions drive it: play creates the player on first use,
 * preparing Wi-Fi and wake locks beforehand, and loads the sender passed as a serialized extra.
 * Bound clients get this same instance through LocalBinder and register BitradioServiceCallbacks
 * to receive buffering updates. setNotification builds the media-style notification and moves the
 * service in or out of the foreground; clearService releases the locks, resets and drops the
 * player, and stops the service.
 */
package io.garravio.bitradio.BitradioPlayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.Player;

import io.garravio.bitradio.Entity.SenderEntity;
import io.garravio.bitradio.MainActivity;
import io.garravio.bitradio.NotificationUtils;
import io.garravio.bitradio.R;

public class BitradioPlayerService extends Service {

    public String logTag = "BitradioPlayerService";

    /**
     * Both locks are created by lockService before the first player exists; BitradioPlayer
     * acquires them on each start and clearService releases them.
     */
    @Nullable protected WifiManager.WifiLock wifiLock;
    @Nullable protected PowerManager.WakeLock wakeLock;
    final int NOTIFICATION_ID = 1;
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    /**
     * Registered by the bound client and may be null, in which case updateBufferingIndicator skips
     * its report; BitradioPlayerListen also casts it to a Fragment.
     */
    private BitradioServiceCallbacks serviceCallbacks;


    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BitradioPlayerService getService() {
            // Return this service instance so clients can call public methods
            return BitradioPlayerService.this;
        }
    }


    /**
     * Created on the first ACTION_PLAY and set back to null by clearService, so a later play
     * builds a fresh player.
     */
    @Nullable
    private BitradioPlayer bitradioPlayer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setCallbacks(BitradioServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    public BitradioServiceCallbacks getCallbacks(){
        return this.serviceCallbacks;
    }

    /**
     * Returns null before any play action or after clearService; in that case it only logs.
     */
    public BitradioPlayer getMediaPlayer(){
        if (this.bitradioPlayer==null)
            Log.d(logTag, "BitradioPlayer is null");
        return this.bitradioPlayer;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "BitradioPlayerService was created!");
        super.onCreate();
    }

    /**
     * Each action targets this service with its own intent action. PendingIntents sharing request
     * code 1 stay distinct because their actions differ, so play and pause deliver different
     * commands.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), BitradioPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    // lockService runs before startPlaying below so the locks exist when it tries
                    // to acquire them.
                    if (bitradioPlayer == null) {
                        this.lockService();
                        bitradioPlayer = new BitradioPlayer(this);
                    }
                    // Without a sender extra the previously set sender plays again; on a first
                    // play with no extra, startPlaying plays nothing.
                    if ((intent.hasExtra("sender"))&&(intent.getExtras()!=null)) {
                        SenderEntity sender = SenderEntity.getFromSerialize(intent.getExtras().getString("sender"));
                        bitradioPlayer.updatePlayingSender(sender);
                    }
                    bitradioPlayer.startPlaying();

                    break;
                // Pause and stop are handled the same way: the player is stopped but kept, so a
                // later play reuses it.
                case ACTION_PAUSE:
                    if (bitradioPlayer != null)
                        bitradioPlayer.stopPlaying();

                    break;
                case ACTION_STOP:
                    if (bitradioPlayer != null)
                        bitradioPlayer.stopPlaying();
                    break;
            }
        }
        Log.d("myTag12", "YES YES");
        return START_NOT_STICKY;
    }

    public void updateBufferingIndicator(){
        // Reports true only when a player exists and is in STATE_BUFFERING; any other state, or no
        // player, reports false.
        if (serviceCallbacks != null) {
            serviceCallbacks.BitradioPlayerIsBuffering(bitradioPlayer != null && bitradioPlayer.getExoPlayer().getPlaybackState() == Player.STATE_BUFFERING);
        }
    }



    @Override
    public void onDestroy() {
        this.clearService();
        Log.d(logTag, "BitradioPlayerService was destroyed");
        super.onDestroy();
    }

    protected void lockService() {
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (wm != null) {
            this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        }
        if (pm != null)
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
    }

    protected void clearService() {
        // Releasing a lock that is not held throws, for example after an earlier clearService, so
        // each release is guarded and failures are ignored.
        if (wifiLock != null) {
            try {
                this.wifiLock.release();
            } catch (Throwable th) {
                // ignoring this exception, probably wifiLock was already released
            }
        }
        if (wakeLock != null) {
            try {
                this.wakeLock.release();
            } catch (Throwable th) {
                // ignoring this exception, probably wakeLock was already released
            }
        }
        // reset stops playback and cancels the tick timer before the reference is dropped.
        if (bitradioPlayer != null)
            bitradioPlayer.reset();
        bitradioPlayer = null;
        this.setNotification(false);

        MainActivity.playerFragment.changePlayButton("play");

        // Stops the started service; a bound client keeps it alive until it unbinds.
        this.stopSelf();
        Log.d(logTag, "BitradioPlayerService was cleared");
    }


    /**
     * Builds the notification afresh from the current player and sender each time and does nothing
     * below Lollipop. true puts the service in the foreground with this notification; false drops
     * the foreground but keeps the notification posted.
     */
    void setNotification(boolean status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This intent carries no action, so when the cancel button fires it, onStartCommand
            // skips its switch.
            Intent cancelIntent = new Intent(this, BitradioPlayerService.class);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, cancelIntent, 0);
            NotificationUtils notificationUtils = new NotificationUtils(this);


            android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle;

            // The session token links the notification to the media session when a player exists;
            // the compact view shows action 0, the single play or pause button added below.
            mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(bitradioPlayer!=null && bitradioPlayer.mediaSessionCompat!=null?bitradioPlayer.mediaSessionCompat.getSessionToken():null)
                    .setShowCancelButton(true)
                    .setShowActionsInCompactView(0)
                    .setCancelButtonIntent(pendingIntent);


            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);


            NotificationCompat.Action playAction = generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY);
            NotificationCompat.Action pauseAction = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE);

            // Without a player or sender, the title and text fall back to fixed defaults. The
            // button is pause only while the player is ready and set to play; in any other state,
            // for example buffering, it shows play.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "io.garravio.bitradio.notify.player")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(bitradioPlayer!=null&&bitradioPlayer.playingSender!=null?bitradioPlayer.playingSender.getSenderName():"Garravio.io")
                    .setContentText(bitradioPlayer!=null&&bitradioPlayer.playingSender!=null?bitradioPlayer.playingSender.getSenderDescription():"Stream different!")
                    .setStyle(mediaStyle)
                    .setContentIntent(contentIntent)
                    .addAction(bitradioPlayer!=null && bitradioPlayer.getExoPlayer().getPlaybackState() == Player.STATE_READY && bitradioPlayer.getExoPlayer().getPlayWhenReady() ? pauseAction : playAction);

            if(bitradioPlayer!=null&&bitradioPlayer.playingSender!=null) {
                // The sender image is held as a Base64 string and decoded into a bitmap for the
                // large icon.
                byte[] decodedString = Base64.decode(bitradioPlayer.playingSender.getSenderImage(), Base64.DEFAULT);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            }


            if (!status) {
                // false keeps the notification visible so playback can be restarted from its play
                // button.
                stopForeground(false);
                Log.d(logTag, "Set notification not in foreground");
            } else {

                startForeground(NOTIFICATION_ID, notificationBuilder.build());
                Log.d(logTag, "Notification is in Foreground");
            }

        }
    }

    public BitradioPlayerService getService(){
        return this;
    }
}
