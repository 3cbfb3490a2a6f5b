/*
 * Shows the "charts" station list and offers one shared instance, created when the class loads.
 */
package io.garravio.bitradio.SenderList;

public class ChartsFragment extends AbstractSenderListFragment {

    private static final ChartsFragment ourInstance = new ChartsFragment();

    public static ChartsFragment getInstance() {
        return ourInstance;
    }

    @Override
    public String getGenreName() {
        return "charts";
    }

}
