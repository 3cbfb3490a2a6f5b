/*
 * Tests the station lists and the API reader: the charts grid grows page by page as it is
 * scrolled, a genre tab loads its own stations, a failed refresh offers a retry dialog, the reader
 * accepts a chunked answer, the player's recent list records earlier stations, and search filters
 * stations by name and description. Expected names are built from the API data file through
 * stations(), and names reads what a list shows, so the two can be compared as lists.
 */
package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import apiserver.ApiServer;
import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;
import io.garravio.bitradio.SenderList.ChartsFragment;
import io.garravio.bitradio.SenderList.RockFragment;

public class StationsTest extends AppTestBase {

    /** The station names a list shows, in order. */
    static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter and not taken from the visible children, so rows off
            // screen count too.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.textview_book_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    static List<String> expectedNames(String genre) throws Exception {
        List<JsonObject> stations = stations();
        if (genre.equals("charts")) {
            // Most listeners first: the comparator returns b minus a, so with a at 30 and b at 12
            // it gives -18 and a sorts first.
            stations.sort((a, b) -> b.get("listeners").getAsInt() - a.get("listeners").getAsInt());
        }
        List<String> names = new ArrayList<>();
        for (JsonObject station : stations) {
            // A genre matches when the JSON text of the genres array contains it in quotes, e.g.
            // ["rock","pop"] matches rock but ["hardrock"] does not; charts take every station.
            if (genre.equals("charts") || station.get("genres").toString().contains("\"" + genre + "\"")) {
                names.add(station.get("senderName").getAsString());
            }
        }
        return names;
    }

    /** Scrolling to the end loads the next page of 12, until the grid shows all the given stations. */
    static void scrollToTheEnd(GridView grid, List<String> expected) throws Exception {
        waitFor(() -> {
            // Each pass scrolls to the last row, which loads the next page, and then compares;
            // waitFor idles between passes so the answers arrive.
            grid.setSelection(grid.getCount() - 1);
            return names(grid).equals(expected);
        });
    }

    @Test
    public void chartsShowTheRankedStationsPageByPage() throws Exception {
        startApp();
        final GridView grid = ChartsFragment.getInstance().getView().findViewById(R.id.gridview);
        final List<String> expected = expectedNames("charts");
        scrollToTheEnd(grid, expected);
        // One more scroll with all stations shown, followed by a pause and an idle, checks that a
        // further scroll adds nothing.
        grid.setSelection(grid.getCount() - 1);
        Thread.sleep(500);
        idle();
        assertEquals(expected, names(grid));
        // The page loads' progress dialog is the latest dialog and must be closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());

        // Another tab loads its own genre when switched to
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle();
        // Tab 1 holds RockFragment, which loads the rock stations once selected.
        final GridView rockGrid = RockFragment.getInstance().getView().findViewById(R.id.gridview);
        final List<String> rock = expectedNames("rock");
        waitFor(() -> names(rockGrid).equals(rock));
    }

    @Test
    public void aFailedLoadOffersARetryThatLoadsAgain() throws Exception {
        startApp();
        final GridView grid = ChartsFragment.getInstance().getView().findViewById(R.id.gridview);
        final List<String> expected = expectedNames("charts");
        // All pages are loaded and no load is running, as a refresh during a load is dropped
        scrollToTheEnd(grid, expected);
        idle();
        // Waits for any request still on the serial executor, so no load is running when the
        // server stops.
        finishRequests();
        ApiServer.stop();
        try {
            // Pull to refresh reloads the first page, which fails with the server down
            pullToRefresh((SwipeRefreshLayout) ChartsFragment.getInstance().getView().findViewById(R.id.swiperefresh));
            // The failure shows an AlertDialog, awaited before the server is restarted.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            // The server is up again before the retry, so the retry's request succeeds.
            ApiServer.start("target/test-tls.p12", "changeit".toCharArray());
        }
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        // The positive button retries the load, which shows a progress dialog.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Dialog reloading = ShadowDialog.getLatestDialog();
        assertTrue(reloading instanceof ProgressDialog);
        waitFor(() -> !reloading.isShowing());
        // After the reload the grid holds only the pages loaded again, so it matches the start of
        // the expected list up to its count.
        assertEquals(expected.subList(0, grid.getCount()), names(grid));
    }

    @Test
    public void anAnswerWithoutContentLengthIsRead() throws Exception {
        // Port 0 picks a free port; this separate HTTPS server uses the same TLS material as
        // ApiServer.
        HttpsServer chunked = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.setHttpsConfigurator(new HttpsConfigurator(ApiServer.tls("target/test-tls.p12", "changeit".toCharArray())));
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // a streamed answer: chunked, with no Content-Length
            exchange.getResponseBody().write("{\"data\": []}".getBytes(StandardCharsets.UTF_8));
            // Closing the exchange ends the chunked body.
            exchange.close();
        });
        chunked.start();
        final List<Object> results = new ArrayList<>();
        // The reader is used directly, outside any fragment; the callbacks record either the JSON
        // or the error in results.
        BitradioAPIReader reader = new BitradioAPIReader();
        reader.setCallbackClass(new BitradioAPIReaderCallbacks() {
            public void didFinishLoading(BitradioAPIReader api, JSONObject response) {
                results.add(response);
            }

            public void didFailedWithError(BitradioAPIReader api, Throwable error) {
                results.add(error);
            }

            public void statusInPercent(BitradioAPIReader api, double status) {
            }
        });
        try {
            reader.execute("https://stream-api.example:" + chunked.getAddress().getPort() + "/android/1.0.2/radiolist", 2, new HashMap<String, String>());
            // waitFor idles the main looper, so a callback delivered there can run; either outcome
            // ends the wait.
            waitFor(() -> !results.isEmpty());
        } finally {
            // stop(0) closes the server at once, even if the wait timed out.
            chunked.stop(0);
        }
        // The first result must be the parsed body; an error object there fails the comparison,
        // and JSONObject's text has no spaces.
        assertEquals("{\"data\":[]}", results.get(0).toString());
    }

    @Test
    public void theRecentListShowsTheStationsStartedBeforeAndPlaysATappedOne() throws Exception {
        startApp();
        final GridView grid = ChartsFragment.getInstance().getView().findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() >= 2);
        final PlayerFragment player = MainActivity.playerFragment;
        grid.performItemClick(null, 0, 0);
        // Loading of the first station must finish before the second is started.
        waitFor(() -> !player.isLoading);
        grid.performItemClick(null, 1, 0);
        waitFor(() -> !player.isLoading);
        List<String> recent = names(player.recentListView);
        assertEquals(names(grid).get(0), recent.get(0));
        // The recent list holds the earlier station and not the one now playing.
        assertFalse(recent.contains(names(grid).get(1)));

        // Tapping recent row 0 plays that earlier station again.
        player.recentListView.performItemClick(null, 0, 0);
        assertEquals(names(grid).get(0), player.senderName.getText().toString());
    }

    @Test
    public void searchListsTheMatchesAndPlaysATappedOneWithTheKeyboardHidden() throws Exception {
        startApp();
        navigate(R.id.navigation_search);
        final ListView results = activity.findViewById(R.id.listview);
        SearchView searchView = activity.findViewById(R.id.simpleSearchView);
        final List<String> matches = new ArrayList<>();
        for (JsonObject station : stations()) {
            // Expected matches are the stations whose name or description, lower-cased, contains
            // "rock".
            String text = (station.get("senderName").getAsString() + " " + station.get("description").getAsString()).toLowerCase(Locale.ROOT);
            if (text.contains("rock")) matches.add(station.get("senderName").getAsString());
        }
        // The query in capitals must still find them, so the search ignores case.
        searchView.setQuery("ROCK", false);
        waitFor(() -> names(results).equals(matches));
        // Clearing the field shows every station again
        searchView.setQuery("", false);
        waitFor(() -> results.getCount() == stations().size());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so its hiding after the tap can be observed.
        keyboard.showSoftInput(searchView, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Tapping a result plays that station and hides the keyboard.
        results.performItemClick(null, 2, 2);
        assertEquals(names(results).get(2), MainActivity.playerFragment.senderName.getText().toString());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
