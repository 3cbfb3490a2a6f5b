package io.garravio.bitradio;

import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import apiserver.ApiServer;

/**
 * The README's start: the API stand-in and MainActivity under Robolectric, printing what the start
 * screen holds. Not a test (surefire runs it only when named).
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        startApp();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        final GridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.textview_book_name);
            System.out.println("Charts " + (i + 1) + ": " + name.getText());
        }
        ApiServer.stop();
    }
}
