/*
 * Shows the "random" station list and offers one shared instance, created when the class loads.
 */
package io.garravio.bitradio.SenderList;

public class RandomFragment extends AbstractSenderListFragment {

    private static final RandomFragment ourInstance = new RandomFragment();

    public static RandomFragment getInstance() {
        return ourInstance;
    }

    @Override
    public String getGenreName() {
        return "random";
    }

}
