/*
 * Shows the logged-in user's masternode values as a swipe-to-refresh list. The list it displays is
 * the shared ProfileCacheData list, so rows survive view rebuilds and are only fetched when that
 * list is empty. A fetch sends the stored password to BitradioAPIReader, which answers through
 * didFinishLoading or didFailedWithError on this fragment. The answer either fills the rows, or,
 * on an invalid login, switches to the login screen. Each answer path stops the refresh spinner
 * and the loading dialog. Logout removes the stored credentials, switches to the login screen and
 * empties both cache lists.
 */
package io.garravio.bitradio.MemberFragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import io.garravio.bitradio.AccountFragment;
import io.garravio.bitradio.LoadingDialogFragment;
import io.garravio.bitradio.ProfileDataAdapter;
import io.garravio.bitradio.ProfileDataModel;
import io.garravio.bitradio.R;
import io.garravio.bitradio.TopFragment;
import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasternodeFragment extends TopFragment implements View.OnClickListener, BitradioAPIReaderCallbacks {

    /**
     * Created once when the class loads and handed out by getInstance, so the same object and its
     * fields are reused each time the screen is shown.
     */
    public static MasternodeFragment masternodeFragment = new MasternodeFragment();

    public static MasternodeFragment getInstance(){
        return masternodeFragment;
    }

    /**
     * Set by showLoadingDialog and left null until the first show, which makes hideLoadingDialog
     * do nothing before then.
     */
    LoadingDialogFragment loadingDialogFragment;

    /**
     * The cache's list itself, which deleteCacheData clears in place.
     */
    ArrayList<ProfileDataModel> dataModels = ProfileCacheData.getInstance().masternodeDataModels;

    /**
     * Rebuilt in each onCreateView around the same cached list, so notifyDataSetChanged always
     * reaches the list currently on screen.
     */
    private ProfileDataAdapter adapter;

    @Override
    public void didFinishLoading(BitradioAPIReader bitradioAPIReader, JSONObject jsonObject) {

        // The response is expected as
        // {"data":{"loginValid":..,"values":[{name,title,value,color},..]}}. A missing data,
        // values or loginValid key throws JSONException, which the outer catch turns into stopping
        // the spinner and the dialog.
        try{
            if(jsonObject != null){

                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONArray jsonData = dataObject.getJSONArray("values");

                // Cleared before the login check, so an invalid login also empties the cached
                // masternode rows.
                dataModels.clear();

                Log.d("myTag", "profileData loaded: "+jsonData);

                // Only the integer 1 counts as a valid login; any other number takes the
                // login-screen path.
                boolean loginValid = dataObject.getInt("loginValid") == 1;

                if(loginValid) {
                    try {
                        Log.d("myTag", "Profile User-Login valid");

                        // Each entry needs all four string keys. If one is missing, the loop stops
                        // in the inner catch, and the rows added before it stay in the list.
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject object = jsonData.getJSONObject(i);
                            String value_name = object.getString("name");
                            String value_title = object.getString("title");
                            String value_value = object.getString("value");
                            String value_color = object.getString("color");

                            dataModels.add(new ProfileDataModel(value_name, value_title, value_value, value_color));
                            Log.d("myTag", "NEXT ENTRY: " + value_name);
                        }

                        refreshLayout.setRefreshing(false);
                        hideLoadingDialog();
                        // Notifies the adapter only after the whole array is copied, so the
                        // ListView redraws once with the new rows.
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshLayout.setRefreshing(false);
                        hideLoadingDialog();
                    }
                }
                else{
                    Log.d("myTag", "Profile User-Login NOT valid");

                    refreshLayout.setRefreshing(false);
                    hideLoadingDialog();

                    // An invalid login goes back to the login screen.
                    AccountFragment.getInstance().moveToAccountLogin();
                }
            }
            else{
                // A null response means the request failed. The list keeps its current rows, and
                // only the spinner and the dialog are stopped.
                refreshLayout.setRefreshing(false);
                hideLoadingDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            hideLoadingDialog();
        }
    }

    @Override
    public void didFailedWithError(BitradioAPIReader bitradioAPIReader, Throwable throwable) {
        // Failures reuse the null branch of didFinishLoading, so the cleanup for success and
        // failure is in one place.
        didFinishLoading(bitradioAPIReader, null);
    }

    @Override
    public void statusInPercent(BitradioAPIReader bitradioAPIReader, double v) {

    }


    /**
     * Assigned in onCreateView after the first load has been started. The response handlers call
     * setRefreshing on it.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_masternode, parent, false);

        Button mLogoutButton = view.findViewById(R.id.logoutButton);
        mLogoutButton.setOnClickListener(this);

        ListView listViewProfileData = view.findViewById(R.id.listview_masternodedata);

        adapter = new ProfileDataAdapter(dataModels, view.getContext());

        listViewProfileData.setAdapter(adapter);

        // Only an empty cache triggers a fetch. Cached rows from an earlier visit are shown at
        // once, and a new fetch then needs a swipe.
        if(dataModels.isEmpty()){
            showLoadingDialog();
            loadMasternodeData();
        }

        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("myTag", "Refresh Called");
                loadMasternodeData();
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        Log.d("myTag", "LOGOUT CLICKED");

        Activity activity = getActivity();

        if (activity != null) {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("username");
            editor.remove("password");
            editor.apply();
        }

        AccountFragment.getInstance().moveToAccountLogin();

        ProfileCacheData.getInstance().deleteCacheData();
    }


    /**
     * Without an activity, the stored password cannot be read, so it pops the parent fragment's
     * back stack and returns without a request. An empty stored password means no session, so
     * nothing is requested.
     */
    public void loadMasternodeData() {
        Activity activity = getActivity();

        if (activity == null) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                FragmentManager fragmentManager = parentFragment.getFragmentManager();
                if(fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
            return;
        }
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        String password = sharedPref.getString("password", "");

        if(password != null && password.length() != 0){
            BitradioAPIReader bitradioAPIReader = new BitradioAPIReader();
            bitradioAPIReader.setCallbackClass(this);
            // Requests German-language values. The reply comes back through this fragment's
            // callback methods.
            bitradioAPIReader.loadUserMasternodeData(password, "de");
        }else{
            Log.d("myTag", "Load Profile-Data without user-session");
        }
    }

    private void showLoadingDialog() {
        // A fragment that is not attached has no fragment manager, so no dialog is shown. Each
        // call creates a new dialog under the tag "fragment_loading".
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {

            loadingDialogFragment = LoadingDialogFragment.newInstance("Loading");

            loadingDialogFragment.show(fragmentManager, "fragment_loading");
        }

    }

    private void hideLoadingDialog() {
        // getDialog is null before the dialog is created and after it is gone, so this check keeps
        // dismiss from running on nothing.
        if (loadingDialogFragment != null && loadingDialogFragment.getDialog() != null) {
            loadingDialogFragment.getDialog().dismiss();
        }
    }

}
