/*
 * Shows the logged-in user's profile values in a swipe-to-refresh list backed by the shared
 * ProfileCacheData list, and fetches them only when that list is empty. Two separate
 * BitradioAPIReader objects are used: one for the profile and one for sending the push ID. Both
 * report back to this fragment, and didFinishLoading tells them apart by object identity. After a
 * valid profile reply, the rows are replaced and a premium-status row built from stored flags is
 * added. The push ID is then sent with the same password. Logout removes the stored credentials,
 * switches to the login screen and empties both cache lists.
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

public class ProfileFragment extends TopFragment implements View.OnClickListener, BitradioAPIReaderCallbacks  {

    /**
     * A single instance created at class load is reused by getInstance, so its fields persist
     * between showings.
     */
    public static ProfileFragment profileFragment = new ProfileFragment();

    public static ProfileFragment getInstance(){
        return profileFragment;
    }

    LoadingDialogFragment loadingDialogFragment;

    /**
     * The shared cache list itself, so clearing the cache on logout empties this screen's rows
     * too.
     */
    ArrayList<ProfileDataModel> dataModels = ProfileCacheData.getInstance().profileDataModels;

    private ProfileDataAdapter adapter;
    /**
     * Replaced by each loadProfileData call. A reply from an earlier profile reader then no longer
     * matches and is ignored.
     */
    private BitradioAPIReader bitradioAPIReaderProfile;
    /**
     * Replaced by each sendPushID call. Its replies are only logged.
     */
    private BitradioAPIReader bitradioAPIReaderPushID;

    private void showLoadingDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {

            loadingDialogFragment = LoadingDialogFragment.newInstance("Loading");

            loadingDialogFragment.show(fragmentManager, "fragment_loading");

            Log.d("myTag4", "SHOW LOADING DIALOG");

        }

    }

    /**
     * Also stops the swipe spinner, so each answer path only needs to call this one method.
     */
    private void hideLoadingDialog() {
        if (loadingDialogFragment != null && loadingDialogFragment.getDialog() != null) {
            loadingDialogFragment.getDialog().dismiss();
        }

        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void didFinishLoading(BitradioAPIReader bitradioAPIReader, JSONObject jsonObject) {
        // Identity comparison decides which request this reply belongs to. A reader that matches
        // neither field is ignored.
        if(bitradioAPIReaderProfile == bitradioAPIReader){
            try{
                if(jsonObject != null){

                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    boolean loginValid = dataObject.getInt("loginValid") == 1;

                    if(loginValid) {
                        try {
                            JSONArray jsonData = dataObject.getJSONArray("values");
                            // Cleared only after the login is valid and a values array is present.
                            // An invalid login or a bad reply keeps the cached rows.
                            dataModels.clear();

                            for (int i = 0; i < jsonData.length(); i++) {
                                JSONObject object = jsonData.getJSONObject(i);
                                String value_name = object.getString("name");
                                String value_title = object.getString("title");
                                String value_value = object.getString("value");
                                String value_color = object.getString("color");

                                dataModels.add(new ProfileDataModel(value_name, value_title, value_value, value_color));
                                Log.d("myTag", "NEXT ENTRY: " + value_name);
                            }

                            // The premium text defaults to none. For example, isPremium true and
                            // isAdFree false selects app_premium_aps, and both true selects
                            // app_premium_both. Without an activity, both flags stay false.
                            String string = getResources().getString(R.string.app_premium_none);
                            boolean isPremium = false;
                            boolean isAdFree = false;

                            Activity activity = getActivity();

                            if (activity != null) {
                                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                                isPremium = sharedPref.getBoolean("isPremium", false);
                                isAdFree = sharedPref.getBoolean("isAdFree", false);
                            }

                            if (isPremium && isAdFree){
                                string = getResources().getString(R.string.app_premium_both);
                            }
                            else if (isPremium){
                                string = getResources().getString(R.string.app_premium_aps);
                            }
                            else if (isAdFree){
                                string = getResources().getString(R.string.app_premium_ads);
                            }

                            // Appended after the server rows, so the premium-status row is always
                            // the last one in the list.
                            dataModels.add(new ProfileDataModel("appstatus", "Premium-App-Member", string, "b5ce63"));

                            adapter.notifyDataSetChanged();

                            hideLoadingDialog();

                            // Uses the password field that loadProfileData stored for this
                            // request. The push ID is sent only after a successful profile load.
                            sendPushID(password);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideLoadingDialog();
                        }
                    }
                    else{
                        Log.d("myTag", "Profile User-Login NOT valid");

                        hideLoadingDialog();

                        AccountFragment.getInstance().moveToAccountLogin();
                    }
                }
                else{
                    hideLoadingDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                hideLoadingDialog();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        else if(bitradioAPIReaderPushID == bitradioAPIReader){
            Log.d("myTag32", "new pushID sended");
        }
    }

    @Override
    public void didFailedWithError(BitradioAPIReader bitradioAPIReader, Throwable throwable) {
        // Only a profile failure hides the dialog. A failed push-ID send is ignored.
        if(bitradioAPIReaderProfile == bitradioAPIReader) hideLoadingDialog();
    }

    @Override
    public void statusInPercent(BitradioAPIReader bitradioAPIReader, double v) {

    }


    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_profile, parent, false);

        Button mLogoutButton = view.findViewById(R.id.logoutButton);
        mLogoutButton.setOnClickListener(this);


        ListView listViewProfileData = view.findViewById(R.id.listview_profiledata);

        adapter = new ProfileDataAdapter(dataModels, view.getContext());

        listViewProfileData.setAdapter(adapter);

        // Only an empty cache triggers a fetch. Otherwise the cached rows are shown until the user
        // swipes to refresh.
        if(dataModels.isEmpty()){
            showLoadingDialog();
            loadProfileData();
        }

        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("myTag", "Refresh Called");
                loadProfileData();
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        Log.d("myTag", "LOGOUT CLICKED IN PROFILE FRAGMENT");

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
     * Holds the password read by the last loadProfileData call, so the profile reply can pass it
     * to sendPushID.
     */
    private String password;

    public void sendPushID(String password) {
        bitradioAPIReaderPushID = new BitradioAPIReader();
        bitradioAPIReaderPushID.setCallbackClass(this);
        bitradioAPIReaderPushID.sendPushID(password);
    }

    /**
     * Without an activity, it pops the parent fragment's back stack and returns. An empty stored
     * password means no session, so no request is made. Otherwise it starts a German-language
     * profile request on a new reader.
     */
    public void loadProfileData() {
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
        password = sharedPref.getString("password", "");

        if(password != null && password.length() != 0){
            bitradioAPIReaderProfile = new BitradioAPIReader();
            bitradioAPIReaderProfile.setCallbackClass(this);
            bitradioAPIReaderProfile.loadUserProfileData(password, "de");
        }else{
            Log.d("myTag", "Load Profile-Data without user-session");
        }
    }

}
