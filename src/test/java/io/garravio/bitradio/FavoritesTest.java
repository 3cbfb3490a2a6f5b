/*
 * Tests favourites end to end through the UI: tapping a grid station makes it the player's
 * station, the player's heart button stores it in or deletes it from the FavoriteList table, and
 * the Favorites screen lists those rows newest first, plays a tapped one and deletes the checked
 * ones. Each assertion is checked against storedTitles, which reads the table directly, so it
 * covers the stored state and not only what the views show.
 */
package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.garravio.bitradio.database.FavoriteDB;

public class FavoritesTest extends AppTestBase {

    @Test
    public void heartAddsAndRemovesThePlayingStation() throws Exception {
        startApp();
        PlayerFragment player = MainActivity.playerFragment;
        // tapGrid waits for the grid to fill before tapping, and the player's name is read only
        // after the tap has made that station the playing one.
        GridView grid = tapGrid(0);
        String name = player.senderName.getText().toString();

        // A click on a station that is not yet a favourite stores it, so the table holds exactly
        // its title.
        player.favoriteButton.performClick();
        assertEquals(Arrays.asList(name), storedTitles());

        // A new start of the same station reads its favourite state back: the heart now removes it.
        grid.performItemClick(null, 0, 0);
        player.favoriteButton.performClick();
        // After the second click the table is empty, so the heart removed the row instead of
        // adding a duplicate.
        assertEquals(new ArrayList<String>(), storedTitles());
    }

    @Test
    public void favoritesScreenListsPlaysAndDeletesCheckedOnes() throws Exception {
        startApp();
        PlayerFragment player = MainActivity.playerFragment;
        List<String> added = new ArrayList<>();
        // Three stations are stored in grid order, and each name is inserted at the front, so
        // added ends newest first: stations A, B, C give [C, B, A], the same order as
        // storedTitles' "_id DESC".
        for (int i = 0; i < 3; i++) {
            tapGrid(i);
            player.favoriteButton.performClick();
            added.add(0, player.senderName.getText().toString());
        }

        navigate(R.id.navigation_favorites);
        ListView list = activity.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        assertEquals(added, Arrays.asList(name(adapter, 0), name(adapter, 1), name(adapter, 2)));
        String version = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        assertTrue(version, version.contains("1.0.2") && version.contains("74"));

        // Row 1 is the middle favourite, added.get(1).
        list.performItemClick(null, 1, 1);
        assertEquals(added.get(1), player.senderName.getText().toString());

        ((CheckBox) adapter.getView(0, null, list).findViewById(R.id.delCheckbox)).setChecked(true);
        ((CheckBox) adapter.getView(2, null, list).findViewById(R.id.delCheckbox)).setChecked(true);
        // With rows 0 and 2 checked, the delete button removes both, leaving only the middle
        // station in the adapter and in the table.
        activity.findViewById(R.id.btnDel).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals(added.get(1), name(adapter, 0));
        assertEquals(Arrays.asList(added.get(1)), storedTitles());
    }

    private GridView tapGrid(int position) throws Exception {
        final GridView grid = activity.findViewById(R.id.gridview);
        // The stations arrive from the API asynchronously; the adapter must hold more than
        // position items, e.g. at least three for position 2.
        waitFor(() -> grid.getAdapter().getCount() > position);
        grid.performItemClick(null, position, 0);
        return grid;
    }

    /** The station name the list's row shows. */
    private String name(ListAdapter adapter, int position) {
        // A fresh row view is built from the adapter, so the result does not depend on which rows
        // are on screen.
        TextView title = adapter.getView(position, null, (ListView) activity.findViewById(R.id.listview)).findViewById(R.id.textview_book_name);
        return title.getText().toString();
    }

    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // Opens its own FavoriteDB helper; try-with-resources closes the cursor first and then the
        // helper.
        try (FavoriteDB favorites = new FavoriteDB(activity);
             Cursor cursor = favorites.getReadableDatabase().query("FavoriteList", new String[] {"title"},
                     null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }
}
