/*
 * Hosts two contact list pages, one for app contacts and one for all contacts, in a swipeable
 * pager with tabs, and relays search text to them. Each page is a ContactListFragment held in the
 * fragments list, and the tab names are added in the same order, so the label at each index
 * matches its page. A local broadcast receiver is registered in onCreate and unregistered in
 * onDestroy; it asks IntentUtil to refresh call status after a call finishes, and onResume does
 * the same. Menu items open the blocked contacts screen or the add-contact flow.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.az.teleport.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.adapter.EmoticonPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.elvalio.itelmobiledialer.home.blocklist.BlockedContactActivity;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.SearchListener;
import com.elvalio.itelmobiledialer.util.ContactIntents;
import com.elvalio.itelmobiledialer.util.Logger;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactListActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, Controllable {

    ViewPager viewPager;
    SearchView searchView;

    /**
     * Listens for both actions registered in onCreate, but refreshes the status only when the
     * broadcast carries a "call_finish" extra key; the key's value is not read.
     */
    BroadcastReceiver callFinishReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getExtras().containsKey("call_finish"))
                IntentUtil.sendChangeStatus(ContactListActivity.this);
        }
    };
    /**
     * Built once in onCreate and read later by the search listener, so search reaches the same
     * fragment objects the pager shows.
     */
    List<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        ToolbarUtil.setupToolbar(this, getString(R.string.contacts));
        fragments.add(ContactListFragment.newInstance(ContactListFragment.ContactType.APP));
        fragments.add(ContactListFragment.newInstance(ContactListFragment.ContactType.All));
        // The local final copy refers to the same list as the field; the pager adapter receives
        // its own copy of the entries through addAll.
        final List<Fragment> fragments = this.fragments;
        ViewPager viewPager = findViewById(R.id.viewPager);
        EmoticonPagerAdapter pagerAdapter = new EmoticonPagerAdapter(getSupportFragmentManager());
        pagerAdapter.fragments.addAll(fragments);
        viewPager.setAdapter(pagerAdapter);
        // Caps the offscreen page limit at 4; with the two pages added here the limit is 2, so
        // neither page is torn down when the user swipes away from it.
        final int offset = fragments.size() <= 4 ? fragments.size() : 4;
        viewPager.setOffscreenPageLimit(offset);
        this.viewPager = viewPager;

        List<String> names = new ArrayList<>();
        names.add(getString(R.string.teleport_contacts));
        names.add(getString(R.string.all_contacts));

        ToolbarUtil.setupTabs(this, names, viewPager);

        // Both dashboard and dialer broadcast actions go to the same receiver, which then filters
        // on the extra key.
        final IntentFilter callReceiverFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        callReceiverFilter.addAction("com.elvalio.dialer.broadcastfromdialer");
        LocalBroadcastManager.getInstance(this).registerReceiver(callFinishReceiver, callReceiverFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The call status is refreshed on every resume, in addition to the refresh after a call
        // finishes.
        IntentUtil.sendChangeStatus(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callFinishReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch falls through to the superclass call, so the return value comes from
        // AppCompatActivity, not from which item was handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.actionBlocked) {
            final Intent intent = new Intent(ContactListActivity.this, BlockedContactActivity.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.actionAddContact) {
            // Passing null is fine because the View argument is ignored.
            openAddNewContact(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list, menu);
        final MenuItem menuSearchItem;
        menuSearchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Reset on every menu creation so a SearchView from an earlier menu is never reused.
        searchView = null;
        if (menuSearchItem != null) {
            searchView = (SearchView) menuSearchItem.getActionView();
        }

        // Search is wired only when both the menu item's action view and the system SearchManager
        // exist; otherwise the menu shows without live filtering.
        if (searchView != null && searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextChange(String query) {
                    // Every page that implements SearchListener gets the same text, so both tabs
                    // filter together whichever one is visible.
                    Iterator<Fragment> iterator = fragments.iterator();
                    while (iterator.hasNext()) {
                        Fragment currentFragment = iterator.next();
                        SearchListener searchListener = null;
                        if (currentFragment instanceof SearchListener) {
                            searchListener = (SearchListener) currentFragment;

                        }
                        if (searchListener != null) {

                            // A null or empty query is turned into "", so listeners never receive
                            // null and clearing the box resets their filter.
                            if (TextUtils.isEmpty(query)) {
                                searchListener.setSearchText("");
                            } else {
                                searchListener.setSearchText(query);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    Logger.e("ok", "hello");
                    // Returning false leaves submit to SearchView's default handling; typing
                    // already filtered the lists.
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The View parameter is unused, which lets this method work as a layout click handler and also
     * be called directly with null.
     */
    public void openAddNewContact(View view) {
        ContactIntents.openAddContact(this);
    }

    public void openDialPadActivity(View view) {
        Intent intent = new Intent(this, DialPadActivity.class);
        startActivity(intent);
    }

    /**
     * These tab and control-request callbacks are empty; they exist only to satisfy the
     * implemented interfaces.
     */
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public final void onControlRequest(Controllable.ControlRequestType requestType) {

    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {

    }

}
