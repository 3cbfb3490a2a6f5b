/*
 * Tests playback through PlayerFragment and BitradioPlayerService: a tapped station fills the
 * player's views, deliverServiceIntents hands the intents the fragment started to the service, and
 * the service's ExoPlayer, its foreground notification and the play button's drawable are checked
 * to agree as play and pause toggle. A stream that fails to load makes the service drop its media
 * player and stop itself, and the button goes back to play.
 */
package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.GridView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.gson.JsonObject;

import org.junit.Test;

import io.garravio.bitradio.Entity.SenderEntity;

public class PlayerTest extends AppTestBase {

    @Test
    public void playsATappedStationPausesAndResumes() throws Exception {
        // Read from the data file before the app starts; the charts grid's position 0 must be this
        // station.
        JsonObject top = topChartsStation();
        startApp();
        final PlayerFragment player = MainActivity.playerFragment;
        final GridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);

        assertEquals(top.get("senderName").getAsString(), player.senderName.getText().toString());
        assertEquals(top.get("description").getAsString(), player.senderDescription.getText().toString());
        assertNotNull(player.senderCover.getDrawable());
        // The bar is indeterminate right after the tap, while the stream is still buffering.
        assertTrue(player.bufferingProgressBar.isIndeterminate());

        // The fragment's request stays in Robolectric's started-service list until it is delivered
        // here; without this the service never plays.
        deliverServiceIntents();
        final ExoPlayer exo = service.getMediaPlayer().getExoPlayer();
        // Ready means ExoPlayer has buffered the stream; the bar leaving indeterminate mode shows
        // that the fragment was told.
        waitFor(() -> exo.getPlaybackState() == Player.STATE_READY && !player.bufferingProgressBar.isIndeterminate());
        idle();
        assertEquals(top.get("senderName").getAsString(), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pause", notification().actions[0].title);
        assertEquals(R.drawable.ic_player_stop, shadowOf(player.playButton.getBackground()).getCreatedFromResId());

        player.playButton.performClick();
        // The button changes at once on click, before the service has received the pause intent.
        assertEquals(R.drawable.ic_player_play, shadowOf(player.playButton.getBackground()).getCreatedFromResId());
        deliverServiceIntents();
        // After delivery the player holds the stream with playWhenReady false, and the
        // notification offers Play.
        assertFalse(exo.getPlayWhenReady());
        assertEquals("Play", notification().actions[0].title);
        assertEquals(R.drawable.ic_player_play, shadowOf(player.playButton.getBackground()).getCreatedFromResId());

        player.playButton.performClick();
        assertEquals(R.drawable.ic_player_stop, shadowOf(player.playButton.getBackground()).getCreatedFromResId());
        deliverServiceIntents();
        // Resuming may need buffering again, so both the ready state and the notification text are
        // awaited.
        waitFor(() -> exo.getPlaybackState() == Player.STATE_READY && "Pause".equals(notification().actions[0].title));
        assertTrue(exo.getPlayWhenReady());
    }

    @Test
    public void aFailingStreamClearsTheService() throws Exception {
        startApp();
        PlayerFragment player = MainActivity.playerFragment;
        // A station whose stream fails to load, started directly rather than through the grid.
        player.startSender(new SenderEntity("Nowhere", "gone", 999, "", "https://stream-api.example/stream/999"));
        // The button switches to stop at once, before the failure is known.
        assertEquals(R.drawable.ic_player_stop, shadowOf(player.playButton.getBackground()).getCreatedFromResId());
        deliverServiceIntents();
        // On the failure the service clears its media player and stops itself, which resets the
        // button.
        waitFor(() -> service.getMediaPlayer() == null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(R.drawable.ic_player_play, shadowOf(player.playButton.getBackground()).getCreatedFromResId());
    }

    private Notification notification() {
        // The notification last passed to startForeground by the service.
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The station the server ranks first in the charts: the one with the most listeners. */
    private static JsonObject topChartsStation() throws Exception {
        JsonObject top = null;
        for (JsonObject station : stations()) {
            // Strict greater-than keeps the first station on a tie: listener counts 5, 9, 9 pick
            // the second station.
            if (top == null || station.get("listeners").getAsInt() > top.get("listeners").getAsInt()) {
                top = station;
            }
        }
        return top;
    }
}
