/*
 * Tests the More screen: its list holds three fixed pages followed by one row per in-app product
 * the billing client lists, and each page opens when its row is clicked. FAQ and feedback results
 * are compared with the API data file read by data() or with what ApiServer kept, while product
 * rows are compared with a billing-catalogue properties resource. One test stops the API server to
 * make the FAQ request fail and restarts it in finally, so the tests after it can still reach the
 * server.
 */
package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import apiserver.ApiServer;
import io.garravio.bitradio.MemberFragments.ProfileFragment;

/**
 * More: FAQ, Feedback, About us and the in-app products. Only anOwnedProductIsRestored... records an
 * owned product (premium, for the JVM's life); ad-free is never recorded, so buying it is cancelled.
 */
public class MoreTest extends AppTestBase {

    /**
     * Product IDs in list order after the three page rows: index 0 is at list position 3 and index
     * 1 at position 4.
     */
    private static final String[] SKUS = {"io.garravio.bitradio.premium", "io.garravio.bitradio.adfree"};

    /**
     * Starts a fresh app and switches to More; the list is returned before its product rows may
     * have arrived.
     */
    private ListView openMore() {
        startApp();
        navigate(R.id.navigation_more);
        return activity.findViewById(R.id.more_listview);
    }

    /** Opens More once the billing client's products are listed, and clicks the row's Buy button. */
    private void buy(final int position) throws Exception {
        final ListView more = openMore();
        // Three page rows plus two products: at five rows the billing client's answer has been
        // added.
        waitFor(() -> more.getCount() == 3 + SKUS.length);
        more.setSelection(position); // the row scrolled into view, as the Buy button is tapped on screen
        waitFor(() -> more.getLastVisiblePosition() >= position);
        // getChildAt counts from the first visible row, e.g. position 4 with rows 1 to 4 on screen
        // is child 3; the wait above makes sure that child exists.
        more.getChildAt(position - more.getFirstVisiblePosition()).findViewById(R.id.state_button).performClick();
        idle();
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a new row view for the position, independent of scrolling, and reads its text
        // view with the given id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void faqShowsTheServersQuestionsAfterTheLoadingDialog() throws Exception {
        openMore().performItemClick(null, 0, 0);
        FragmentManager fm = MoreTopFragment.getInstance().getChildFragmentManager();
        // Runs the pending transaction so the loading dialog fragment can be found by its tag.
        fm.executePendingTransactions();
        // The answer comes through the main looper, which has not run since the tap.
        LoadingDialogFragment loading = (LoadingDialogFragment) fm.findFragmentByTag("fragment_loading");
        ProgressDialog dialog = (ProgressDialog) loading.getDialog();
        assertTrue(dialog.isShowing());

        final JsonArray faqs = data().getAsJsonArray("faqs");
        final ExpandableListView list = activity.findViewById(R.id.faqListView);
        // The group count reaching the number of FAQs in the data file shows the answer was
        // handled; only then are the dialog's state and progress checked.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == faqs.size());
        assertFalse(dialog.isShowing());
        // Progress above zero shows that progress was reported to the dialog before it closed.
        assertTrue(dialog.getProgress() > 0);
        for (int i = 0; i < faqs.size(); i++) {
            assertEquals(faqs.get(i).getAsJsonObject().get("question").getAsString(),
                    ((FAQListAdapter) list.getExpandableListAdapter()).getGroup(i).getQuestion());
            // Each group's only child is its answer string, at child index 0.
            assertEquals(faqs.get(i).getAsJsonObject().get("answer").getAsString(), list.getExpandableListAdapter().getChild(i, 0));
        }

        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        list.performItemClick(null, 2, 0); // group 1, below group 0's answer
        assertTrue(list.isGroupExpanded(1));
        // Expanding group 1 collapsed group 0, so only one answer is open at a time.
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void aFailedFaqLoadEndsTheLoadingDialog() throws Exception {
        ListView more = openMore();
        // Stopping the server before the tap makes the FAQ request fail.
        ApiServer.stop();
        try {
            more.performItemClick(null, 0, 0);
            idle();
            // The loading dialog is taken as the latest dialog Robolectric recorded, since its
            // fragment is not looked up here.
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // The dialog must close despite the failure; otherwise waitFor fails the test after 15
            // s.
            waitFor(() -> !dialog.isShowing());
        } finally {
            // Restarting in finally keeps the server up for later tests even if the wait fails; it
            // uses the same key store as AppTestBase.
            ApiServer.start("target/test-tls.p12", "changeit".toCharArray());
        }
    }

    @Test
    public void feedbackSendsTheFormButNotAnEmptyMessage() throws Exception {
        openMore().performItemClick(null, 1, 0);
        idle();
        // The server keeps every feedback form across tests, so the count before sending is the
        // base for this test's additions.
        int before = ApiServer.feedback().size();
        ((EditText) activity.findViewById(R.id.yourName)).setText("Eva");
        ((EditText) activity.findViewById(R.id.yourMail)).setText("eva@example.org");
        ((Spinner) activity.findViewById(R.id.segment)).setSelection(1, false);
        activity.findViewById(R.id.sendButton).performClick();
        // Without a message the form is refused with the feedback_empty toast.
        assertEquals(activity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.yourMessage)).setText("Mehr Jazz, bitte!");
        activity.findViewById(R.id.sendButton).performClick();
        final String thanks = data().getAsJsonObject("texts").get("feedbackThanks").getAsString();
        // The thanks text comes from the data file, so the toast shows the server's answer.
        waitFor(() -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        // Requests run one after another, so a sent empty message would be kept by now too.
        List<Map<String, String>> kept = ApiServer.feedback();
        // Exactly one new form was kept, so the empty one was not sent.
        assertEquals(before + 1, kept.size());
        // Each field name maps to its text, and the segment is sent as the text of the selected
        // feedback_segments entry, not as its index.
        assertEquals(Map.of("yourName", "Eva", "yourMail", "eva@example.org", "yourMessage", "Mehr Jazz, bitte!",
                "segment", activity.getResources().getStringArray(R.array.feedback_segments)[1]), kept.get(before));
    }

    @Test
    public void aboutShowsTheAboutUsText() {
        openMore().performItemClick(null, 2, 0);
        idle();
        ViewGroup container = activity.findViewById(R.id.insert_web_view);
        // The web view is added to the container at run time, and the data it loaded must equal
        // the aboutUsText string.
        WebView webView = (WebView) container.getChildAt(0);
        assertEquals(activity.getString(R.string.aboutUsText), shadowOf(webView).getLastLoadData().data);
    }

    @Test
    public void moreListsTheProductsAndShowsACancelledBuy() throws Exception {
        // Position 4 is 3 + 1, the product SKUS[1].
        buy(4);
        ListView more = activity.findViewById(R.id.more_listview);
        int[] pages = {R.string.more_faq, R.string.more_feedback, R.string.more_aboutus};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(activity.getString(pages[i]), rowText(more, i, R.id.title));
        }
        Properties catalogue = new Properties();
        // Expected texts are keyed by product ID plus ".title" or ".description".
        catalogue.load(MoreTest.class.getResourceAsStream("/billing-catalogue.properties"));
        for (int i = 0; i < SKUS.length; i++) {
            assertEquals(catalogue.getProperty(SKUS[i] + ".title"), rowText(more, 3 + i, R.id.title));
            assertEquals(catalogue.getProperty(SKUS[i] + ".description"), rowText(more, 3 + i, R.id.description));
        }
        assertEquals("Der Kauf wurde abgebrochen!", snackbarText());
        // The cancelled buy leaves isAdFree unset, read here with false as the default.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("isAdFree", false));
    }

    @Test
    public void anOwnedProductIsRestoredAndShownInTheProfile() throws Exception {
        // Recorded before buy starts the app, so the billing client already reports the product
        // when More lists the products.
        BillingClient.recordOwnedProductForTest(SKUS[0]);
        // Position 3 is SKUS[0]; being owned, it is restored instead of bought, which sets
        // isPremium.
        buy(3);
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isPremium", false));
        assertEquals("Das Produkt wurde erneut aktiviert!", snackbarText());

        String password = data().getAsJsonArray("accounts").get(0).getAsJsonObject().get("password").getAsString();
        // The first account's password from the data file is written to the activity's preferences
        // before the account screen opens.
        prefs.edit().putString("password", password).commit();
        navigate(R.id.navigation_account);
        ProfileFragment.getInstance().loadProfileData(); // as a swipe does: rows may be cached from another test
        final ListView rows = activity.findViewById(R.id.listview_profiledata);
        final String premium = activity.getString(R.string.app_premium_aps);
        // Profile rows arrive asynchronously; the last row's value must be the premium text,
        // showing that the restored state reached the profile.
        waitFor(() -> rows.getCount() > 0
                && premium.equals(((ProfileDataModel) rows.getItemAtPosition(rows.getCount() - 1)).getValue()));
    }
}
