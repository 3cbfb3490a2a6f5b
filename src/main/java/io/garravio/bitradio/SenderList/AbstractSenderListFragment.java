/*
 * Shows a paged grid of radio stations for one genre, chosen by overriding getGenreName.
 * loadCharts starts a BitradioAPIReader with this fragment as callback. didFinishLoading parses
 * the reply into senderList, the same list the ChartsAdapter shows, then hides the loading dialog
 * and clears isLoading. The first visit, swipe-to-refresh and scrolling near the end all go
 * through loadCharts. A failed load offers a retry that repeats the last request with the stored
 * removeOld and from.
 */
package io.garravio.bitradio.SenderList;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import io.garravio.bitradio.ChartsAdapter;
import io.garravio.bitradio.EndlessScrollListener;
import io.garravio.bitradio.Entity.SenderEntity;
import io.garravio.bitradio.LoadingDialogFragment;
import io.garravio.bitradio.PlayerFragment;
import io.garravio.bitradio.R;
import io.garravio.bitradio.TopFragment;
import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractSenderListFragment extends TopFragment implements BitradioAPIReaderCallbacks {

    private SwipeRefreshLayout refreshLayout;
    private ChartsAdapter chartsAdapter;
    private GridView gridView;
    @Nullable
    LoadingDialogFragment loadingDialogFragment;
    /**
     * Handed by reference to ChartsAdapter, so it is changed in place and each change is followed
     * by notifyDataSetChanged.
     */
    private List<SenderEntity> senderList = new ArrayList<>();
    /**
     * Blocks overlapping requests in loadCharts; didFinishLoading clears it on both success and
     * failure.
     */
    boolean isLoading = false;
    boolean isLoaded = false;
    /**
     * Arguments of the last loadCharts call, read by didFinishLoading and by the retry dialog.
     */
    boolean removeOld = false;
    int from = 0;


    /**
     * A missing key in any "data" element throws JSONException, which leaves failed true so the
     * retry dialog appears. With removeOld set the list is emptied first, so a refresh replaces
     * the grid. Load-more appends instead, e.g. 20 entries shown plus 20 received gives 40.
     */
    @Override
    public void didFinishLoading(BitradioAPIReader asyncTask, @Nullable JSONObject data) {
        boolean failed = true;
        if(data != null) {
            try {
                JSONArray jsonArray = data.getJSONArray("data");
                if(removeOld) senderList.clear();
                for(int i=0;i<jsonArray.length();i++ ) {
                    JSONObject jsonobject = jsonArray.getJSONObject(i);
                    Integer id = jsonobject.getInt("senderID");
                    String name = jsonobject.getString("senderName");
                    String descr = jsonobject.getString("description");
                    String imgUrl = jsonobject.getString("image");
                    String senderURL = jsonobject.getString("senderURL");
                    senderList.add(new SenderEntity(name, descr, id, imgUrl, senderURL));
                }
                Log.d("myTag", "OK2");
                Log.d("myTag", jsonArray.toString());
                chartsAdapter.notifyDataSetChanged();
                failed = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on success and failure alike, so the dialog and spinner close and the next
        // loadCharts call is accepted.
        hideLoadingDialog();
        isLoading = false;
        if(failed) showFailOverlay();

    }

    /**
     * Reuses the null-data path so cleanup and the retry dialog are handled in one place.
     */
    @Override
    public void didFailedWithError(BitradioAPIReader asyncTask, Throwable exception) {
        didFinishLoading(asyncTask, null);
    }

    @Override
    public void statusInPercent(BitradioAPIReader asyncTask, double percent) {
        // The cast truncates, e.g. 42.7 shows as 42.
        if(loadingDialogFragment != null) loadingDialogFragment.setPercentageDone((int) percent);
    }

    /**
     * Yes repeats loadCharts with the stored arguments; no only closes the dialog. Nothing is
     * shown when the fragment has no context.
     */
    public void showFailOverlay() {
        Context context = getContext();
        if(context == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Fehler beim laden");
        builder.setMessage("Fehler beim laden der Sender! Erneut versuchen?");
        // Add the buttons
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 loadCharts(removeOld, from);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    /**
     * Sent as the "type" of every list request; the base value also enables load-more from the
     * first page.
     */
    public String getGenreName() {
        return "charts";
    }

    @Override
    public void switchedToFragment() {
        // Loads only on the first visit; later switches keep the list already shown.
        if(!isLoaded) {
            loadCharts(true, 0);
            isLoaded = true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_gridview, container, false);
        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("myTag", "Refresh Called");
                loadCharts(true, 0);
            }
        });

        gridView = view.findViewById(R.id.gridview);
        chartsAdapter = new ChartsAdapter(getContext(), senderList);
        gridView.setAdapter(chartsAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                SenderEntity entity = senderList.get(position);
                // If the parent, its fragment manager or the player fragment is missing, the tap
                // is only logged.
                Fragment parentFragment = getParentFragment();
                if(parentFragment != null) {
                    FragmentManager fm = parentFragment.getFragmentManager();
                    if (fm != null) {
                        PlayerFragment playerFragment = (PlayerFragment) fm.findFragmentById(R.id.musicplayer_fragment);
                        if (playerFragment != null) {
                            playerFragment.startSender(entity);
                            Log.d("myTag", "GET: " + entity);
                        }
                    }
                }
                Log.d("myTag", "Clicked on Position " + position);
            }
        });
        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // For "charts" any page loads more, for other genres only pages above 1. The
                // offset is the list size, so with 40 entries it asks from 40 and appends.
                if(page > 1 || getGenreName().equals("charts")) {
                    isLoaded = true;
                    Log.d("myTag", "LOAD MORE PAGE: " + page + " Total: " + totalItemsCount);
                    loadCharts(false, senderList.size());
                    return true;
                } else return true;
            }
        });

        return view;
    }


    /**
     * Ignored while a request runs. A new BitradioAPIReader is made each time because an AsyncTask
     * can run only once.
     */
    public void loadCharts(boolean removeOld, int from) {
        if(isLoading) return;
        isLoading = true;
        this.removeOld = removeOld;
        this.from = from;
        showLoadingDialog();
        BitradioAPIReader bitradioAPIReader = new BitradioAPIReader();
        bitradioAPIReader.setCallbackClass(this);
        bitradioAPIReader.loadRadiolist(getGenreName(), from);
    }


    /**
     * show throws IllegalStateException once the manager has saved its state; catching it lets the
     * request go on without a visible dialog.
     */
    private void showLoadingDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager == null) return;
        loadingDialogFragment = LoadingDialogFragment.newInstance("Loading");
        try {
            loadingDialogFragment.show(fragmentManager, "fragment_loading");
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }


    private void hideLoadingDialog() {
        // getDialog is null if the dialog never appeared. The refresh spinner is stopped as well,
        // since pull-to-refresh turns it on.
        if(loadingDialogFragment != null && loadingDialogFragment.getDialog() != null) loadingDialogFragment.getDialog().dismiss();
        if(refreshLayout != null) refreshLayout.setRefreshing(false);
    }

    /**
     * Returns true when the first item is visible. Otherwise it starts scrolling to the top and
     * returns false, so a call made after the scroll returns true.
     */
    @Override
    public boolean isOnTop() {
        if (gridView.getFirstVisiblePosition() == 0) {
            return true;
        } else {
            gridView.smoothScrollToPosition(0);
            return false;
        }
    }
}
