package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.az.teleport.R;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * The screens' app bar: the layout's Toolbar (id toolbar) made the action bar with a title and
 * an up arrow, and the tab strip (id tabLayout) joined to a ViewPager.
 */
public final class ToolbarUtil {
    private ToolbarUtil() {
    }

    /** Makes the layout's toolbar the action bar, titled {@code title}, with the up arrow. */
    public static void setupToolbar(AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(activity, title);
    }

    /** Sets the title on the action bar, or on the layout's toolbar when it is not the action bar. */
    public static void setToolbarTitle(AppCompatActivity activity, String title) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
            return;
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /** Joins the layout's tab strip to {@code pager}, one tab per name, in order. */
    public static void setupTabs(AppCompatActivity activity, List<String> names, ViewPager pager) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        if (tabs == null) {
            return;
        }
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < names.size() && i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                tab.setText(names.get(i));
            }
        }
    }
}
