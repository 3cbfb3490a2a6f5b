/*
 * Single start screen showing five tabs of sender lists in a ViewPager. Each tab maps to a
 * singleton list fragment, so asking the adapter for a position's fragment always gives the
 * instance the pager shows. When a page is selected, and once for the first tab on creation, that
 * fragment's switchedToFragment hook is called. isOnMainPage tells callers whether the first tab
 * is showing at its top level and switches to that tab when another one is.
 */
package io.garravio.bitradio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.garravio.bitradio.SenderList.ChartsFragment;
import io.garravio.bitradio.SenderList.NewsFragment;
import io.garravio.bitradio.SenderList.PopFragment;
import io.garravio.bitradio.SenderList.RandomFragment;
import io.garravio.bitradio.SenderList.RockFragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StartFragment#getInstance()} factory method to
 * create an instance of this fragment.
 */
public class StartFragment extends TopFragment {

    /**
     * One shared instance created when the class loads; getInstance always returns it.
     */
    private static final StartFragment ourInstance = new StartFragment();

    public static StartFragment getInstance() {
        return ourInstance;
    }


    TabLayout tabLayout;
    ViewPager viewPager;
    PagerAdapter pagerAdapter;

    public StartFragment() {

    }

    @Override
    public void switchedToFragment() {
        super.switchedToFragment();
    }




    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_start, container, false);
        viewPager = v.findViewById(R.id.pager);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        if (viewPager != null)
        {
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // getItem returns the singleton for the position rather than building a new
                    // fragment, so this reaches the page actually displayed.
                    TopFragment fragment = pagerAdapter.getItem(position);
                    if (fragment != null)
                        fragment.switchedToFragment();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        tabLayout = v.findViewById(R.id.tab_layout);
        if(tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            // Only when the first tab has a custom view is it marked selected and its fragment
            // told that it is shown.
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    tabView.setSelected(true);
                    TopFragment fragment = pagerAdapter.getItem(0);
                    if (fragment != null)
                        fragment.switchedToFragment();
                }
            }
        }
        return v;
    }

    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Titles come from string resources in the same order as getItem's positions. Their count,
         * five, sets getCount, so the pager only uses positions 0 to 4, all of which are mapped.
         */
        private final String mTabsTitle[] = new String[] {getResources().getString(R.string.start_charts),
                getResources().getString(R.string.start_rock),
                getResources().getString(R.string.start_pop),
                getResources().getString(R.string.start_news),
                getResources().getString(R.string.start_random)};

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        @Nullable
        public TopFragment getItem(int position) {
            switch (position){
                case 0:
                    return ChartsFragment.getInstance();
                case 1:
                    return RockFragment.getInstance();
                case 2:
                    return PopFragment.getInstance();
                case 3:
                    return NewsFragment.getInstance();
                case 4:
                    return RandomFragment.getInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mTabsTitle.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be from 0 to 4; the pager only asks for counted positions.
            return mTabsTitle[position];
        }
    }

    /**
     * Returns true only when the selected tab's fragment is at its top and that tab is the first.
     * Example: on tab 2 with its fragment at the top, the pager moves to tab 0 and false is
     * returned; a fragment not at its top gives false with no change. Before onCreateView runs
     * there is no tab layout, so the answer is false.
     */
    public boolean isOnMainPage(){
        if (tabLayout == null)
            return false;
        TopFragment f = pagerAdapter.getItem(tabLayout.getSelectedTabPosition());
        if (f!=null){
            if (f.isOnTop()){
                if (tabLayout.getSelectedTabPosition()!=0){
                    viewPager.setCurrentItem(0);
                } else
                    return true;
            }
        }

        return false;
    }
}
