/*
 * Shows the "pop" station list through the shared base screen, with one static instance.
 */
package io.garravio.bitradio.SenderList;

public class PopFragment extends AbstractSenderListFragment {
    private static final PopFragment ourInstance = new PopFragment();

    public static PopFragment getInstance() {
        return ourInstance;
    }

    @Override
    public String getGenreName() {
        return "pop";
    }
}
