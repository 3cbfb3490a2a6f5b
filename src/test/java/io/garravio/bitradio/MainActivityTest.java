/*
 * Checks MainActivity's navigation: the bottom bar switches among the five top screens, each
 * reached through its fragment's static getInstance, and back first returns to a main page (the
 * first Start tab, the More list) before it finishes the activity. Each step is followed by
 * navigate's or an explicit idle so that the fragment transactions have run before visibility is
 * asserted.
 */
package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnStartAndSwitchesThroughTheFiveScreens() throws Exception {
        startApp();
        assertTrue(StartFragment.getInstance().isVisible());
        // The player fragment sits in its own container beside the screens, and the static field
        // refers to that same instance.
        assertSame(MainActivity.playerFragment, activity.getSupportFragmentManager().findFragmentById(R.id.musicplayer_fragment));

        navigate(R.id.navigation_search);
        assertTrue(SearchFragment.getInstance().isVisible());
        assertFalse(StartFragment.getInstance().isVisible());
        // switchedToFragment ran: the search for "" lists every station
        final ListView results = activity.findViewById(R.id.listview);
        // Compared with the number of stations in the API data file; waitFor is needed because the
        // search answer arrives asynchronously.
        waitFor(() -> results.getCount() == stations().size());

        navigate(R.id.navigation_favorites);
        assertTrue(FavoritesFragment.getInstance().isVisible());

        navigate(R.id.navigation_account);
        assertTrue(AccountFragment.getInstance().isVisible());
        Fragment accountScreen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_account);
        // On a fresh start the account screen's container holds a LoginFragment.
        assertTrue(accountScreen instanceof LoginFragment);

        navigate(R.id.navigation_more);
        assertTrue(MoreTopFragment.getInstance().isVisible());
        // More shows both its top fragment and the list inside it.
        assertTrue(MoreFragment.getInstance().isVisible());

        navigate(R.id.navigation_start);
        assertTrue(StartFragment.getInstance().isVisible());
        // After the round trip the player is still shown beside the start screen.
        assertTrue(MainActivity.playerFragment.isVisible());
    }

    @Test
    public void backGoesToTheMainPageBeforeLeaving() {
        startApp();
        // Another Start tab goes back to Charts first
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select();
        idle();
        activity.onBackPressed();
        idle();
        // Back moved the selection to tab 0 and did not leave the activity.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(activity.isFinishing());

        // A sub-screen of More goes back to the More list
        navigate(R.id.navigation_more);
        ListView moreList = activity.findViewById(R.id.more_listview);
        // Row 0 of the More list opens the FAQ fragment, tagged "faqFragment" in MoreTopFragment's
        // child manager.
        moreList.performItemClick(null, 0, 0);
        idle();
        assertTrue(MoreTopFragment.getInstance().getChildFragmentManager().findFragmentByTag("faqFragment").isVisible());
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(MoreFragment.getInstance().isVisible());

        // From the main page, back leaves the app
        activity.onBackPressed();
        // A third back press, now on the first Start tab, finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
