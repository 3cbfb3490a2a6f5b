/*
 * Counts seconds of active playback from a once-per-second tick. Every 300 counted seconds it
 * reports listening time for the playing sender to the API, but only when a stored password shows
 * a user is logged in. Ticks while the player is buffering, idle or paused are not counted. The
 * API callbacks only log the outcome.
 */
package io.garravio.bitradio.BitradioPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.exoplayer2.Player;

import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class BitradioPlayerListen implements Runnable, BitradioAPIReaderCallbacks {
    /**
     * Seconds of playback counted since the last 300-second check; pauses do not reset it.
     */
    private int playSeconds = 0;
    private BitradioPlayer bitradioPlayer;
    private String logTag = "APSTEST";

    void setBitradioPlayer(BitradioPlayer p){
        this.bitradioPlayer = p;
    }

    @Override
    public void run() {

        if(bitradioPlayer.getExoPlayer()!=null) {

            if (bitradioPlayer.getExoPlayer().getPlaybackState() == Player.STATE_READY) {
                if (bitradioPlayer.getExoPlayer().getPlayWhenReady()){
                    //Player is now playing something
                    playSeconds = playSeconds+1;
                    // Example: after 300 ticks with the player READY and playWhenReady set, this
                    // branch runs. Every path below except the early return sets the counter back
                    // to 0, so there is at most one report per five minutes of playback.
                    if (playSeconds >= 300){
                        // The service callbacks must be set and must be a Fragment, since they are
                        // cast to one to reach its Activity and preferences.
                        Activity activity = ((Fragment)this.bitradioPlayer.bitradioPlayerService.getCallbacks()).getActivity();
                        // Without an activity the counter is not reset, so the check runs again on
                        // the next playing tick.
                        if(activity == null) return;
                        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

                        // A missing key gives the empty default, which counts as not logged in.
                        String pw = sharedPref.getString("password", "");

                        if (pw!=null) {
                            if (pw.length() != 0) {

                                //USER IS LOGGEN IN, COUNT PLAYSECONDS

                                if (bitradioPlayer.playingSender != null){
                                    BitradioAPIReader reader = new BitradioAPIReader();
                                    reader.setCallbackClass(this);
                                    reader.setExternalFragment((Fragment) this.bitradioPlayer.bitradioPlayerService.getCallbacks());
                                    // The report is identified by the stored password and the
                                    // sender's ID; the last argument is passed as false.
                                    reader.sendListenTimeFor(this.bitradioPlayer.bitradioPlayerService,pw,bitradioPlayer.playingSender.getSenderID(),false);
                                    Log.d(logTag, "Player has reached 300 seconds. Request sended.");
                                    playSeconds = 0;
                                } else {
                                    Log.d(logTag, "Player has reached 300 seconds. No User.");
                                    playSeconds = 0;
                                }

                            } else {
                                Log.d(logTag, "Player has reached 300 seconds. No User.");
                                playSeconds = 0;
                            }
                        } else {
                            Log.d(logTag, "Player has reached 300 seconds. No User.");
                            playSeconds = 0;
                        }
                    }
                    Log.d(logTag, "Tick for Player: " + playSeconds);
                }
            }
        }
    }

    @Override
    public void didFinishLoading(BitradioAPIReader reader, final JSONObject data) {
        if (data!=null){
            try {
                String message = data.getString("data");
                Log.d(logTag, "Message: " + message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(logTag, "DID FINISH");
    }

    @Override
    public void didFailedWithError(BitradioAPIReader reader, final Throwable error) {
        Log.d(logTag,"DID FAILED");
    }

    @Override
    public void statusInPercent(BitradioAPIReader reader, double status) {
        Log.d(logTag,"STATUS IN PERCENT");
    }
}
