/*
 * Shows frequently asked questions from the server in an expandable list in which at most one
 * group is open at a time. The view binds an empty list to the adapter, shows a loading dialog and
 * starts an API reader with this fragment as its callback. The reader reports progress to the
 * dialog. On success or failure, didFinishLoading refills the shared list, refreshes the adapter
 * and dismisses the dialog.
 */
package io.garravio.bitradio;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import io.garravio.bitradio.Entity.FAQEntity;
import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the faq from the backend server on the user interface.
 * This class makes the server request and displays a loading dialog in the meantime.
 */
public class FAQFragment extends TopFragment implements BitradioAPIReaderCallbacks {

    /**
     * The adapter receives this same list object, so filling it in place is what makes new rows
     * appear.
     */
    private List<FAQEntity> faqList = new ArrayList<>();
    private ExpandableListView listView;
    FAQListAdapter adapter;
    LoadingDialogFragment loadingDialogFragment;
    boolean isLoading;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        super.onCreate(savedInstanceState);

        //Reference list view in the document
        listView = view.findViewById(R.id.faqListView);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Index of the last expanded group; it is -1 before any group has been expanded.
            int prev = -1;

            @Override
            public void onGroupExpand(int pos) {
                // Collapsing the previous group keeps a single answer open: opening group 3 after
                // group 1 collapses group 1. Expanding the same index again skips the collapse.
                if(pos != prev)
                    listView.collapseGroup(prev);
                prev = pos;
            }
        });

        //custom baseadapter
        adapter = new FAQListAdapter(container.getContext(), faqList);
        adapter.setInflater((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        listView.setAdapter(adapter);

        // Show Loading Dialog
        showLoadingDialog();

        //Load data from server
        BitradioAPIReader reader = new BitradioAPIReader();
        // The callback must be set before loading starts, because results come back only through
        // didFinishLoading, didFailedWithError and statusInPercent.
        reader.setCallbackClass(this);
        reader.loadFAQList();

        return view;
    }

    // Show a dialog to tell the user that something is happening in the meantime
    private void showLoadingDialog() {

        FragmentManager fm = getFragmentManager();
        if(fm == null) {
            return;
        }

        //set dialog properties and show it to the user
        loadingDialogFragment = LoadingDialogFragment.newInstance("Loading");
        loadingDialogFragment.show(fm, "fragment_loading");

        Log.d("myTag", "SHOW LOADING DIALOG");
    }

    private void hideLoadingDialog() {
        if(loadingDialogFragment.getDialog() != null) {
            loadingDialogFragment.getDialog().dismiss();
        }
    }

    @Override
    public void didFailedWithError(BitradioAPIReader reader, Throwable error) {
        // A failure is treated as a load with no data, so the list stays unchanged but the dialog
        // is still dismissed.
        didFinishLoading(reader, null);
    }

    @Override
    public void didFinishLoading(BitradioAPIReader reader, JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                //add every element from the json to faqList
                JSONArray jsonarray = jsonObject.getJSONArray("data");
                // The list is cleared only after the "data" array was found, so a response without
                // that array keeps the old entries. If a later element fails to parse, the entries
                // added before it remain.
                faqList.clear();

                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject obj = jsonarray.getJSONObject(i);
                    String question = obj.getString("question");
                    String content = obj.getString("answer");
                    faqList.add(new FAQEntity(question, content));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This runs whether or not parsing succeeded, so the dialog is dismissed and the loading
        // flag is reset in both cases.
        adapter.notifyDataSetChanged();
        hideLoadingDialog();
        isLoading = false;
    }

    @Override
    public void statusInPercent(BitradioAPIReader reader, double percentage) {
        // The percentage is truncated toward zero, so 42.9 becomes 42.
        loadingDialogFragment.setPercentageDone((int) percentage);
        Log.d("myTag4", "Percentage Done: "+percentage);
    }
}
