/*
 * Runs the sender search screen. Each changed query calls BitradioAPIReader.searchList, and
 * didFinishLoading rebuilds senderList, which SearchViewAdapter shares and displays. Clicking a
 * row passes that sender to the PlayerFragment at musicplayer_fragment and hides the keyboard.
 * switchedToFragment loads results for an empty query, and isOnMainPage scrolls the list back to
 * the top before reporting true.
 */
package io.garravio.bitradio;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import io.garravio.bitradio.Entity.SenderEntity;
import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;
import io.garravio.bitradio.helpers.KeyboardUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends TopFragment implements SearchView.OnQueryTextListener, BitradioAPIReaderCallbacks {
    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final SearchFragment ourInstance = new SearchFragment();
    SearchView editsearch;
    SearchViewAdapter adapter;
    ListView list;

    private List<SenderEntity> senderList = new ArrayList<SenderEntity>();
    /**
     * Set by loadSearchResults and read by didFinishLoading, so whichever call ran last decides
     * whether an arriving response replaces the list or extends it.
     */
    boolean removeOld;
    boolean isLoading = false;
    /**
     * The last query sent from onQueryTextChange; null until the first non-empty text.
     */
    String oldSearchString;

    public static SearchFragment getInstance() {
        return ourInstance;
    }

    @Override
    public void switchedToFragment()
    {
        // An empty search string with removeOld true replaces the list; oldSearchString is left
        // unchanged.
        loadSearchResults("", true);
    }

    /**
     * The list is cleared before parsing, so a null or malformed response leaves it empty. A null
     * response raises NullPointerException at getJSONArray, which is caught like JSONException. A
     * missing key stops the loop after the senders already added.
     */
    @Override
    public void didFinishLoading(BitradioAPIReader api, JSONObject response)
    {
        JSONArray arr = null;

        if (this.removeOld) {
            senderList.clear();
        }

        try {
            arr = response.getJSONArray("data");

            // Add all senders of the search result
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                Integer senderID = obj.getInt("senderID");
                String senderName = obj.getString("senderName");
                String description = obj.getString("description");
                String image = obj.getString("image");
                String senderURL = obj.getString("senderURL");

                senderList.add(new SenderEntity(senderName,description,senderID,image,senderURL));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The adapter is null until onCreateView has run, because results can arrive before the
        // view exists.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        isLoading = false;
    }

    @Override
    public void statusInPercent(BitradioAPIReader api, double status)
    {

    }

    @Override
    public void didFailedWithError(BitradioAPIReader api, Throwable error)
    {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);


        list = view.findViewById(R.id.listview);

        // Start the clicked sender in the player
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SenderEntity se = SearchFragment.this.senderList.get(position);
                FragmentManager fragManager = SearchFragment.this.getFragmentManager();

                if (fragManager != null) {
                    // The cast assumes that the fragment at musicplayer_fragment is a
                    // PlayerFragment.
                    PlayerFragment playerFragment = (PlayerFragment) fragManager.findFragmentById(R.id.musicplayer_fragment);
                    if (playerFragment != null) {
                        playerFragment.startSender(se);
                    }
                }

                // Assumes the fragment's context is its host Activity.
                KeyboardUtil.hideKeyboard((Activity)SearchFragment.this.getContext());

                Log.d("myTag", "Clicked on Position " + position);
            }
        });

        // Pass results to ListViewAdapter Class
        adapter = new SearchViewAdapter(container.getContext(), senderList);

        // Binds the Adapter to the ListView
        list.setAdapter(adapter);

        // Locate the SearchView in fragment_search.xml
        editsearch = view.findViewById(R.id.simpleSearchView);

        // Listen for query text changes
        editsearch.setOnQueryTextListener(this);

        return view;
    }

    /**
     * Skips the empty text reported before any search and any text equal to the last one sent.
     * Example: typing "a" then "ab" sends two searches, and clearing the field afterwards sends
     * one for "" because oldSearchString is no longer null. Returning false lets the SearchView
     * keep its default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if(this.oldSearchString == null && newText.length() == 0) {
            return false;
        }
        if(this.oldSearchString != null && this.oldSearchString.equals(newText)) {
            return false;
        }


        loadSearchResults(newText, true);
        this.oldSearchString = newText;
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since every text change has already searched.
        return false;
    }

    /**
     * Does not check isLoading, so overlapping searches can each finish and apply whatever
     * removeOld the latest call set.
     */
    public void loadSearchResults(String searchString, boolean removeOld)
    {

        this.removeOld = removeOld;

        this.isLoading = true;

        BitradioAPIReader api = new BitradioAPIReader();
        api.setCallbackClass(this);
        api.searchList(searchString);
    }

    /**
     * While the list is scrolled away from the top, it starts a smooth scroll to row 0 and returns
     * false. It returns true when the list is at the top or has not been created yet.
     */
    @Override
    public boolean isOnMainPage() {
        if(this.list != null) {
            if (this.list.getFirstVisiblePosition() != 0) {
                this.list.smoothScrollToPosition(0);
                return false;
            }
        }
        return true;
    }

}
