/*
 * Shows the "rock" station list through the shared base screen, with one static instance.
 */
package io.garravio.bitradio.SenderList;

public class RockFragment extends AbstractSenderListFragment {

    private static final RockFragment ourInstance = new RockFragment();

    public static RockFragment getInstance() {
        return ourInstance;
    }

    @Override
    public String getGenreName() {
        return "rock";
    }

}
