/*
 * Hosts the single MoreFragment in a child fragment manager and decides, for back handling,
 * whether the "More" tab is showing its list. onCreateView either adds MoreFragment or pops back
 * to it, using this class's name as both its tag and its back-stack name. MoreFragment's detail
 * pages are pushed onto the same child manager. isOnMainPage() is a query with a side effect: when
 * a detail page is open, it pops back to the list and reports false.
 */
package io.garravio.bitradio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoreTopFragment extends TopFragment {


    private static final MoreTopFragment ourInstance = new MoreTopFragment();


    public static MoreTopFragment getInstance() {
        return ourInstance;
    }

    /**
     * Set only on the add path. While it is null, isOnMainPage() returns true.
     */
    MoreFragment fragment = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root =  inflater.inflate(R.layout.fragment_more_top, container, false);
        moveToMoreFragment();
        return root;
    }

    public void moveToMoreFragment(){
        String fragmentAlias = this.getClass().getName();

        FragmentManager fragmentManager = getChildFragmentManager();

        if (isFragmentInBackstack(fragmentManager, fragmentAlias)) {
            Log.d("myTag4", "Is in Backstack");
            // Flag 0 keeps the named entry and pops everything above it, so any open detail page
            // is dropped and the list shows again.
            fragmentManager.popBackStackImmediate(fragmentAlias, 0);
            Log.d("myTag4", "PopBackStack done");
        }
        else {
            Log.d("myTag4", "Not in Backstack");
            // Add fragment
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment = MoreFragment.getInstance();
            ft.add(R.id.fragment_more_top, fragment, fragmentAlias);
            ft.addToBackStack(fragmentAlias);
            ft.commit();
            Log.d("myTag4", "Not in Backstack done");
        }
    }

    /**
     * Scans the back-stack names in order and returns true on the first match, or false for an
     * empty stack.
     */
    public static boolean isFragmentInBackstack(final FragmentManager fragmentManager, final String fragmentTagName) {
        for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
            if (fragmentTagName.equals(fragmentManager.getBackStackEntryAt(entry).getName())) {
                return true;
            }
        }
        return false;
    }

    public void backToMoreFragment(){
        // Pops only the top entry, normally the open detail page, and does so asynchronously.
        getChildFragmentManager().popBackStack();
    }


    @Override
    public void gotoMainPage(){
        backToMoreFragment();
        isOnMainPage = true;
    }

    @Override
    public boolean isOnMainPage(){
        if(fragment != null) {
            TopFragment activefragment = fragment.getActiveFragment();
            // The child fragment gets to handle back first when its top back-stack fragment
            // reports that it is not on its own top page. For example, if the FAQ page is open and
            // on its top, the next branch pops it and returns false, and the following call
            // returns true.
            if(activefragment != null && !activefragment.isOnTop()){
                Log.d("myTag4", "Is not on top");
                return false;
            }
            else if(!fragment.isOnMainPage){
                gotoMainPage();
                fragment.isOnMainPage = true;
                return false;
            }
        }
        return true;
    }
}
