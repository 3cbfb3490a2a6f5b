/*
 * Sends the typed password to the login API and acts on the "data" object of the reply. When
 * loginValid is 1 and an activity is present, the password and any returned username go into that
 * activity's private preferences. AccountFragment's single instance is then told to show the
 * profile. Otherwise a toast reports an invalid login.
 */
package io.garravio.bitradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login form. A password the server accepts is stored in the activity's preferences, and the
 * profile screen replaces this form.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, BitradioAPIReaderCallbacks {

    private EditText passwordField;
    /**
     * The password of the last send is kept so the reply stores the value that was checked, not
     * whatever the field holds by then.
     */
    private String password;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        passwordField = view.findViewById(R.id.passwordField);
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        password = passwordField.getText().toString();
        // An empty field sends no request.
        if (password.length() == 0) {
            Toast.makeText(getContext(), R.string.login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        BitradioAPIReader reader = new BitradioAPIReader();
        reader.setCallbackClass(this);
        reader.login(password);
    }

    @Override
    public void didFinishLoading(BitradioAPIReader reader, JSONObject data) {
        try {
            JSONObject dataObject = data.getJSONObject("data");
            Activity activity = getActivity();
            // Both conditions must hold before anything is stored.
            if (dataObject.getInt("loginValid") == 1 && activity != null) {
                SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString("password", password);
                // The username is optional in the reply; without it, a username stored earlier
                // stays unchanged.
                if (dataObject.has("username")) {
                    editor.putString("username", dataObject.getString("username"));
                }
                // apply makes the values visible to readers of these preferences at once and
                // writes them to disk in the background.
                editor.apply();
                AccountFragment.getInstance().moveToAccountProfile();
            } else {
                Toast.makeText(getContext(), R.string.login_invalid, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didFailedWithError(BitradioAPIReader reader, Throwable error) {

    }

    @Override
    public void statusInPercent(BitradioAPIReader reader, double percent) {

    }
}
