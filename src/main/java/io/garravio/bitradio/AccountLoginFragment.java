/*
 * Builds the logged-in account screen as a two-page ViewPager under a TabLayout. The first page is
 * the profile and the second the masternode list, both obtained from static getInstance methods.
 * The pages are child fragments of this one, so onDestroyView can find every one of them and
 * remove them before a later view adds them again.
 */
package io.garravio.bitradio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.garravio.bitradio.MemberFragments.MasternodeFragment;
import io.garravio.bitradio.MemberFragments.ProfileFragment;

/**
 * The screen of a logged-in user: the profile and the masternode data, switched by tabs.
 */
public class AccountLoginFragment extends TopFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start, container, false);
        ViewPager viewPager = v.findViewById(R.id.pager);
        final String[] tabsTitle = new String[] {getString(R.string.account_profile), getString(R.string.account_masternode)};
        // The adapter works on the child fragment manager, so the pages it adds belong to this
        // fragment, and that is where onDestroyView looks for them.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount is the title count, so only positions 0 and 1 occur: 0 gives the
                // profile and 1 the masternode page.
                return position == 0 ? ProfileFragment.getInstance() : MasternodeFragment.getInstance();
            }

            @Override
            public int getCount() {
                return tabsTitle.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabsTitle[position];
            }
        });
        TabLayout tabLayout = v.findViewById(R.id.tab_layout);
        // Creates one tab per adapter page, labelled by getPageTitle, and keeps the selected tab
        // and the shown page in step.
        tabLayout.setupWithViewPager(viewPager);
        return v;
    }

    /**
     * Lets go of the shared profile and masternode fragments with the view, so that the next
     * logged-in screen adds them afresh.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        // The removal runs at once and may run after the state was saved, so the children are gone
        // before a new view is built.
        transaction.commitNowAllowingStateLoss();
    }
}
