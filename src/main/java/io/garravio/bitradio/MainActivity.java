package io.garravio.bitradio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The start of the app: the screens of the bottom navigation above it, the player below them.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * The player fragment in R.id.musicplayer_fragment. The player service reports to it.
     */
    public static PlayerFragment playerFragment;

    private TopFragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playerFragment = new PlayerFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.musicplayer_fragment, playerFragment).commitNow();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        switchToFragment(StartFragment.getInstance());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_start:
                switchToFragment(StartFragment.getInstance());
                return true;
            case R.id.navigation_search:
                switchToFragment(SearchFragment.getInstance());
                return true;
            case R.id.navigation_favorites:
                switchToFragment(FavoritesFragment.getInstance());
                return true;
            case R.id.navigation_account:
                switchToFragment(AccountFragment.getInstance());
                return true;
            case R.id.navigation_more:
                switchToFragment(MoreTopFragment.getInstance());
                return true;
        }
        return false;
    }

    /**
     * Hides the shown screen and shows the given one, adding it on its first use. Its view exists
     * once the transaction has run, and only then is it told that it was switched to.
     */
    private void switchToFragment(TopFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (activeFragment != null) {
            transaction.hide(activeFragment);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_container, fragment);
        }
        transaction.commitNow();
        activeFragment = fragment;
        fragment.switchedToFragment();
    }

    /**
     * The shown screen first goes back to its main page; only from there does back leave the app.
     */
    @Override
    public void onBackPressed() {
        if (activeFragment.isOnMainPage()) {
            finish();
        }
    }
}
