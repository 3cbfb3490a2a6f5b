/*
 * Shows the "news" station list through the shared base screen, with one static instance.
 */
package io.garravio.bitradio.SenderList;

public class NewsFragment extends AbstractSenderListFragment {

    private static final NewsFragment ourInstance = new NewsFragment();

    public static NewsFragment getInstance() {
        return ourInstance;
    }

    @Override
    public String getGenreName() {
        return "news";
    }

}
