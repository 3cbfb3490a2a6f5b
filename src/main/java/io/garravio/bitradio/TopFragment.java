/*
 * Base page class reporting navigation state: isOnMainPage is true while the flag holds, otherwise
 * it calls the gotoMainPage hook and returns false.
 */
package io.garravio.bitradio;

import android.support.v4.app.Fragment;
import android.util.Log;

public class TopFragment extends Fragment {
    boolean isOnMainPage = true;

    public void switchedToFragment(){
        Log.d("myTag8", "TopFragment: switchedToFragment");
    }

    public boolean isOnMainPage(){
        if (isOnMainPage){
            return true;
        } else {
            gotoMainPage();
            return false;
        }

    }

    public void gotoMainPage(){

    }

    public boolean isOnTop(){
        return true;
    }
}
