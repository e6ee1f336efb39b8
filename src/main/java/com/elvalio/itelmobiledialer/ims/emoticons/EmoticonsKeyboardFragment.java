/*
 * Hosts the whole emoticon keyboard: a ViewPager with one EmoticonsFragment page per category and
 * a TabLayout with one labelled tab per category. Pages are added in EmoType declaration order,
 * and tabs are built by iterating EmoType.values(), so tab i and page i show the same category.
 * The fragment listens to both widgets and mirrors one into the other: swiping selects the
 * matching tab, and tapping a tab moves the pager. getInstance hands out a single static instance
 * while it stays added.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.az.teleport.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.adapter.EmoticonPagerAdapter;
import com.elvalio.itelmobiledialer.util.AppLog;

public final class EmoticonsKeyboardFragment extends Fragment implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    /**
     * Held statically so that repeated getInstance calls return the same fragment while it is
     * attached.
     */
    private static Fragment instance;
    ViewPager viewPager;
    EmoticonPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    /**
     * One shared instance while it is shown; once its chat is gone (the fragment no longer added),
     * a fresh one is made, since a removed fragment cannot be added to another screen.
     */
    public static Fragment getInstance() {
        if (instance == null || !instance.isAdded()) {
            AppLog.e("EmoticonsKeyboardFragment getInstance");
            instance = new EmoticonsKeyboardFragment();
        }
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emoticons_keyboard_fragment, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // Uses the activity's fragment manager, so the page fragments are managed at activity
        // level rather than as children of this fragment.
        pagerAdapter = new EmoticonPagerAdapter(getActivity().getSupportFragmentManager());

        // A new EmoType gets a tab automatically from values(), but its page must also be added
        // here, at the same position.
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.SMILEYS));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.NATURE));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.TOOL));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.GAMES));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.FOOD));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.VEHICLE));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.ORGAN_AND_ACCESSORIES));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.JANOARS));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.CLOCKS));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.TOKENS_AND_ART));
        pagerAdapter.addFragment(EmoticonsFragment.newInstance(EmoType.SYMBOL));

        // Keeps three pages on each side of the current one alive, so nearby category grids are
        // not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        try {
        
	        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
	        for (EmoType type: EmoType.values()) {
	            TabLayout.Tab tab = tabLayout.newTab();
	            // The root of the tab_emo layout must be a TextView, because the custom view is
	            // cast to one just below.
	            tab.setCustomView(R.layout.tab_emo);
	            
	            ((TextView) tab.getCustomView()).setText(EmoticonProvider.getTabLabel(type));
	            tabLayout.addTab(tab);
	        }
	        
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
        
        // GRAVITY_FILL spreads the tabs across the full width of the strip.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(this);

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
            }
        }
        return view;
    }

    @Override
    public final void onPageScrolled(int i, float v, int pixels) {

    }

    @Override
    public final void onPageSelected(int i) {
        // Keeps the tab strip in step when the user swipes; the onTabSelected call this triggers
        // asks the pager for the page it is already on.
        tabLayout.getTabAt(i).select();
    }

    @Override
    public final void onPageScrollStateChanged(int i) {

    }

    @Override
    public final void onTabSelected(TabLayout.Tab f) {
        // The tab position equals the page index because both were built in EmoType order.
        viewPager.setCurrentItem(f.getPosition());
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab f) {

    }

    @Override
    public final void onTabReselected(TabLayout.Tab f) {

    }
}
