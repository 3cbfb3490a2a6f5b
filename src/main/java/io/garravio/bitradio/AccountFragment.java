package io.garravio.bitradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment which causes the login screen or profile screen to display depending on whether the
 * user is logged in.
 */
public class AccountFragment extends TopFragment {

    /**
     * Only one instance is ever created; getInstance always returns this same fragment.
     */
    private static final AccountFragment ourInstance = new AccountFragment();

    public static AccountFragment getInstance() {
        return ourInstance;
    }

    @Override
    public void switchedToFragment() {

        //Log-Cat
        Log.d("myTag4", "Switched to AccountFragment");

        //Check Password
        String password = null;
        // password stays null when the fragment is not attached to an activity. That case, like an
        // empty stored value, leaves the login screen showing.
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            password = sharedPref.getString("password", "");
        }

        // The login screen is always shown first. A non-empty stored password then replaces it
        // with the profile screen.
        moveToAccountLogin();

        //If not empty password show the Account-Profile
        if (password != null && password.length() != 0) {
            moveToAccountProfile();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        return view;
    }

    /**
     * Causes the login screen to be displayed
     */
    public void moveToAccountLogin() {

        Log.d("myTag4", "Move to Account Login");

        //Load LoginFragment
        FragmentManager manager = getFragmentManager();
        // Does nothing when the fragment has no fragment manager, i.e. it is not attached.
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_account, new LoginFragment(), "MyActivity");
        // Only the login transaction is recorded on the back stack; the profile transaction below
        // is not.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Causes the profile dialog to be displayed
     */
    public void moveToAccountProfile() {
        //Load AccountLoginFragment
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_account, new AccountLoginFragment());
        transaction.commit();

    }
}
