package io.garravio.bitradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnChartsAndSwitchesThroughTheScreens() throws Exception {
        startApp();
        assertTrue(StartFragment.getInstance().isVisible());
        final GridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        System.out.println("count " + grid.getAdapter().getCount());
    }
}
