/*
 * Robolectric tests of login, the profile and masternode pages, push messages and listen-time
 * credit, run against the ApiServer test server. The accounts and listen-time keys come from its
 * JSON data file, read through data(). The helpers fill and click the login form and wait until
 * the account screen shows a filled list. The tests check three things: what the screen shows,
 * what lands in the activity's preferences, and what the server received, such as push tokens.
 */
package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import apiserver.ApiServer;
import io.garravio.bitradio.BitradioPlayer.ListenTicks;
import io.garravio.bitradio.MemberFragments.MasternodeFragment;
import io.garravio.bitradio.MemberFragments.ProfileFragment;

/** Log in, profile, masternode data, push and listen time. */
public class AccountTest extends AppTestBase {

    /** An entry of the API stand-in's data file: "accounts" or "listenTimeKeys". */
    static JsonObject data(String list, int index) throws Exception {
        // Returns the entry at index in the named array; a missing array or an index past its end
        // throws and fails the test.
        return data().getAsJsonArray(list).get(index).getAsJsonObject();
    }

    static String get(JsonObject object, String name) {
        return object.get(name).getAsString();
    }

    Fragment screen() {
        // The fragment in the account container: LoginFragment when logged out,
        // AccountLoginFragment once a login is accepted.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_account);
    }

    SharedPreferences login() {
        // The activity's private preferences, the same ones LoginFragment writes the password and
        // username to.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    void tapLogin(String password) {
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        idle();
    }

    ListView logIn(JsonObject account) throws Exception {
        navigate(R.id.navigation_account);
        tapLogin(get(account, "password"));
        // Returns only once the profile list has rows, so the caller can read them at once.
        return rows(R.id.listview_profiledata);
    }

    ListView rows(int listId) throws Exception {
        // First waits for the logged-in screen and its list view, since the login reply arrives
        // later. Then it waits for at least one row, since the rows load after the view exists.
        waitFor(() -> screen() instanceof AccountLoginFragment && screen().getView().findViewById(listId) != null);
        ListView list = screen().getView().findViewById(listId);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    static ProfileDataModel row(ListView list, int position) {
        // The rows are ProfileDataModel items; any other item fails the cast.
        return (ProfileDataModel) list.getItemAtPosition(position);
    }

    static BitradioFirebaseMessagingService push() {
        // Builds and creates a fresh service on each call.
        return Robolectric.buildService(BitradioFirebaseMessagingService.class).create().get();
    }

    static RemoteMessage message(String text) {
        return new RemoteMessage.Builder("x").addData("message", text).build();
    }

    void swipe() throws Exception {
        pullToRefresh((SwipeRefreshLayout) screen().getView().findViewById(R.id.swiperefresh));
    }

    /** The loading dialog that a profile or masternode page showed last. */
    static LoadingDialogFragment loadingDialog(Fragment page) throws Exception {
        // Read by reflection from the page's own class; getDeclaredField throws if that class has
        // no such field.
        Field field = page.getClass().getDeclaredField("loadingDialogFragment");
        field.setAccessible(true);
        return (LoadingDialogFragment) field.get(page);
    }

    /** The fragments are singletons: rows cached by an earlier test are dropped as Logout drops them. */
    @Before
    public void setUp() {
        ProfileFragment.getInstance().onClick(null);
    }

    @Test
    public void logsInWithAPasswordTheServerAccepts() throws Exception {
        startApp();
        navigate(R.id.navigation_account);
        assertTrue(screen() instanceof LoginFragment);
        // The empty field is refused before any request, with the login_empty toast.
        tapLogin("");
        assertEquals(activity.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        JsonObject anna = data("accounts", 0);
        // A changed password is refused by the server: the form stays and no password is stored.
        tapLogin("x" + get(anna, "password"));
        waitFor(() -> activity.getString(R.string.login_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(login().contains("password"));

        tapLogin(get(anna, "password"));
        rows(R.id.listview_profiledata);
        // The password and username are stored only after the server accepted the login.
        assertEquals(get(anna, "password"), login().getString("password", null));
        assertEquals(get(anna, "username"), login().getString("username", null));
        // No device token is stored yet: the push ID is sent without one
        waitFor(() -> ApiServer.pushTokens().containsKey(get(anna, "username")) && ApiServer.pushTokens().get(get(anna, "username")) == null);
    }

    @Test
    public void profileShowsTheServerRowsAndThePremiumRowAndSendsThePushToken() throws Exception {
        startApp();
        // nanoTime makes the token unique to this run, so a token left on the server by another
        // test cannot match.
        String token = "token-" + System.nanoTime();
        push().onNewToken(token);
        JsonObject anna = data("accounts", 0);
        String username = get(anna, "username");
        ListView list = logIn(anna);
        // Three rows: the username, the listen time and, last, the premium row.
        assertEquals(3, list.getCount());
        assertEquals(username, row(list, 0).getValue());
        // Listen seconds are shown in whole minutes, rounded down: 610 s gives "10 min".
        assertEquals(anna.get("listenSeconds").getAsInt() / 60 + " min", row(list, 1).getValue());
        assertEquals("appstatus", row(list, 2).getName());
        // With no premium flags stored this reads app_premium_none; after both flags are set it
        // reads app_premium_both.
        assertEquals(activity.getString(R.string.app_premium_none), row(list, 2).getValue());
        waitFor(() -> token.equals(ApiServer.pushTokens().get(username)));

        // A swipe reloads: the premium row reads the flags anew, and the newer token is sent
        login().edit().putBoolean("isPremium", true).putBoolean("isAdFree", true).apply();
        push().onNewToken(token + "-2");
        swipe();
        waitFor(() -> (token + "-2").equals(ApiServer.pushTokens().get(username)));
        assertEquals(activity.getString(R.string.app_premium_both), row(list, 2).getValue());

        // Logout forgets the login and the rows: the next account sees its own
        screen().getView().findViewById(R.id.logoutButton).performClick();
        idle();
        assertTrue(screen() instanceof LoginFragment);
        // Both keys must be gone, not only the password.
        assertFalse(login().contains("password") || login().contains("username"));
        JsonObject ben = data("accounts", 1);
        ListView benRows = logIn(ben);
        // Waits for the second account's name in row 0, so rows left over from the first account
        // would fail here.
        waitFor(() -> get(ben, "username").equals(row(benRows, 0).getValue()));
    }

    @Test
    public void masternodeTabShowsTheServerRows() throws Exception {
        startApp();
        JsonObject anna = data("accounts", 0);
        logIn(anna);
        ((TabLayout) screen().getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        // The masternode list shows only after the second tab is selected.
        ListView list = rows(R.id.listview_masternodedata);
        JsonArray nodes = anna.getAsJsonArray("masternodes");
        assertEquals(nodes.size(), list.getCount());
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject node = nodes.get(i).getAsJsonObject();
            // Title and value are compared joined, one check per node, in the order of the data
            // file.
            assertEquals(get(node, "title") + get(node, "value"), row(list, i).getDescription() + row(list, i).getValue());
        }
        ((View) list.getParent().getParent()).findViewById(R.id.logoutButton).performClick();
        idle();
        assertTrue(screen() instanceof LoginFragment);
        // Logout from the masternode tab also forgets the password.
        assertFalse(login().contains("password"));
    }

    @Test
    public void theRowsShowAgainAfterSwitchingBackToAccountAndLoggingInAgain() throws Exception {
        startApp();
        JsonObject anna = data("accounts", 0);
        logIn(anna);
        // Switching away from the account screen and back, twice, must still show the profile rows
        // each time.
        for (int i = 0; i < 2; i++) {
            navigate(R.id.navigation_start);
            navigate(R.id.navigation_account);
            rows(R.id.listview_profiledata);
        }
        ((TabLayout) screen().getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        rows(R.id.listview_masternodedata);
        screen().getView().findViewById(R.id.logoutButton).performClick();
        idle();
        // After logout and a new login the list has the same three rows, not more.
        assertEquals(3, logIn(anna).getCount());
    }

    @Test
    public void aStoredPasswordTheServerRefusesGoesBackToTheLoginForm() throws Exception {
        startApp();
        // The server refuses this stored password.
        login().edit().putString("password", "no-such-password").apply();
        navigate(R.id.navigation_account);
        // The account screen falls back to the login form instead of showing the profile.
        waitFor(() -> screen() instanceof LoginFragment);
    }

    @Test
    public void aFailedProfileOrMasternodeLoadEndsTheLoadingDialogsAndTheSpinners() throws Exception {
        startApp();
        // An accepted password is already stored, so opening the account screen loads both pages
        // without the form.
        login().edit().putString("password", get(data("accounts", 0), "password")).apply();
        Fragment[] pages = {ProfileFragment.getInstance(), MasternodeFragment.getInstance()};
        // The dialogs left by earlier tests, possibly null, so that a newly shown dialog can be
        // told apart from them.
        LoadingDialogFragment[] earlier = {loadingDialog(pages[0]), loadingDialog(pages[1])};
        // With the server down, every load fails.
        ApiServer.stop();
        try {
            navigate(R.id.navigation_account);
            // The pager opens the profile and the masternode page, and each shows a new loading dialog
            for (int i = 0; i < pages.length; i++) {
                Fragment page = pages[i];
                LoadingDialogFragment old = earlier[i];
                waitFor(() -> loadingDialog(page) != old);
                // Each page must first show a new dialog and then remove it once its load has
                // failed.
                waitFor(() -> !loadingDialog(page).isAdded());
            }
            for (Fragment page : pages) {
                SwipeRefreshLayout layout = page.getView().findViewById(R.id.swiperefresh);
                pullToRefresh(layout);
                // A pull-to-refresh must also end its spinner when the reload fails.
                waitFor(() -> !layout.isRefreshing());
            }
        } finally {
            // Restarted in finally, so later tests find the server running even when this test
            // fails.
            ApiServer.start("target/test-tls.p12", "changeit".toCharArray());
        }
    }

    @Test
    public void pushStoresTheKeysOfAThreePartMessageOnly() {
        BitradioFirebaseMessagingService push = push();
        SharedPreferences keys = push.getSharedPreferences("keys", Context.MODE_PRIVATE);
        push.onMessageReceived(message("a/b/c"));
        push.onMessageReceived(message("d/e"));
        push.onMessageReceived(new RemoteMessage.Builder("x").addData("other", "d/e/f").build());
        // Only the three-part message is split on '/' into keyOne, keyTwo and keyThree. The
        // two-part message and the message without "message" leave "a", "b" and "c" in place.
        assertEquals("a", keys.getString("keyOne", null));
        assertEquals("b", keys.getString("keyTwo", null));
        assertEquals("c", keys.getString("keyThree", null));
    }

    @Test
    public void listenTimeIsCreditedForTheRightKeysOnly() throws Exception {
        startApp();
        GridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // Starts playback of the first sender, which the listen-time part below depends on.
        grid.performItemClick(null, 0, 0);
        deliverServiceIntents();
        ListView list = logIn(data("accounts", 1));
        // The listen-time row before listening, as text such as "12 min".
        String before = row(list, 1).getValue();
        JsonObject keys = data("listenTimeKeys", 0);
        // keyTwo and keyThree joined with '/', so only the first key differs between the two
        // messages below.
        String rest = "/" + get(keys, "keyTwo") + "/" + get(keys, "keyThree");
        Runnable listen = ListenTicks.joinedTo(service.getMediaPlayer());
        // The ticks are run only once the player is ready.
        waitFor(() -> service.getMediaPlayer().getExoPlayer().getPlaybackState() == Player.STATE_READY);

        // 300 s with a wrong first key, then 300 s with the pushed keys: one credit
        push().onMessageReceived(message("x" + get(keys, "keyOne") + rest));
        for (int i = 0; i < 300; i++) listen.run();
        push().onMessageReceived(message(get(keys, "keyOne") + rest));
        for (int i = 0; i < 300; i++) listen.run();
        swipe();
        waitFor(() -> !before.equals(row(list, 1).getValue()));
        // Only the 300 runs under the right keys count, and 300 s is 5 min, so "12 min" must
        // become "17 min".
        assertEquals(Integer.parseInt(before.split(" ")[0]) + 5 + " min", row(list, 1).getValue());
    }
}
