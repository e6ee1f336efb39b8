package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AboutActivity;
import com.elvalio.itelmobiledialer.data.MissedCallStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.invite.InviteSmsActivity;
import com.elvalio.itelmobiledialer.packageselection.PackageHomeActivity;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeContainerActivity;
import com.elvalio.itelmobiledialer.recharge.ReportActivity;
import com.elvalio.itelmobiledialer.interfaces.SearchListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.xdatabase.UriConstants;
import com.google.android.material.tabs.TabLayout;

/**
 * The main screen: tabs for contacts, call log, favourites and chats, with badges for missed calls
 * and unseen chats, the balance in the action bar, a search box that filters the open lists, and
 * the menu that leads to the other screens. The rest of the app talks to it through local
 * broadcasts on "com.elvalio.itelmobiledialer.dashboardintent".
 */
public class DashboardActivity extends BaseActivity implements Controllable {

    /** True while the dashboard is in front: DialerService asks for storage only then. */
    public static boolean visible;

    static final int TAB_CONTACTS = 0;
    static final int TAB_CALLS = 1;
    static final int TAB_FAVOURITES = 2;
    static final int TAB_CHATS = 3;

    /**
     * The fragment of each tab, by class name: a tab shows its list as soon as that class is part
     * of the build, and says so while it is not.
     */
    static final String[] TAB_FRAGMENTS = {
            "com.elvalio.itelmobiledialer.home.PhoneBookFragment",
            "com.elvalio.itelmobiledialer.home.CallLogFragment",
            "com.elvalio.itelmobiledialer.home.FavoriteContactsFragment",
            "com.elvalio.itelmobiledialer.ims.ChatListFragment"};
    private static final int[] TAB_TITLES = {
            R.string.tab_contacts, R.string.tab_calls, R.string.tab_favourites, R.string.tab_chats};

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar packageLoader;
    private final TextView[] badges = new TextView[TAB_FRAGMENTS.length];
    private boolean chatTabHidden;

    private final BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            if (extras.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL")) {
                setBadge(TAB_CALLS, extras.getInt("TYPE_MISSED_CALL_COUNT_SIGNAL"));
            }
            if (extras.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
                // The signal carries no count: the messages table has it.
                setBadge(TAB_CHATS, unseenMessageCount());
            }
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                showBalance();
            }
            if (extras.containsKey("update_tabs")) {
                setChatTabHidden(extras.getBoolean("update_tabs"));
            }
            if (extras.containsKey("TYPE_SHOW_LOADER_IN_PACKAGE")) {
                packageLoader.setVisibility(View.VISIBLE);
            }
            if (extras.containsKey("TYPE_HIDE_LOADER_IN_PACKAGE")) {
                packageLoader.setVisibility(View.GONE);
            }
            if (extras.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
                // The lists watch the contacts URI; a change there reloads them with the new picture.
                getContentResolver().notifyChange(UriConstants.contactUri, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Past sign-up and first-run preparation: the service may now show its call and push notifications.
        getSharedPreferences("SalamDialer", MODE_PRIVATE).edit().putBoolean("USER_READY_FOR_NOTIFICATION", true).apply();

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
        packageLoader = findViewById(R.id.packageLoader);

        viewPager.setOffscreenPageLimit(TAB_FRAGMENTS.length);
        viewPager.setAdapter(new TabAdapter());
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Without chats their page is not reachable either.
                if (chatTabHidden && position == TAB_CHATS) {
                    viewPager.setCurrentItem(TAB_FAVOURITES);
                }
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            View tabView = inflater.inflate(R.layout.dashboard_tab, tabLayout, false);
            ((TextView) tabView.findViewById(R.id.tabTitle)).setText(TAB_TITLES[i]);
            badges[i] = tabView.findViewById(R.id.tabBadge);
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Opening the call log counts as seeing the missed calls.
                if (tab.getPosition() == TAB_CALLS) {
                    MissedCallStore.resetMissedCalls();
                    setBadge(TAB_CALLS, 0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        setBadge(TAB_CALLS, MissedCallStore.getMissedCallCount());
        setBadge(TAB_CHATS, unseenMessageCount());

        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // the balance the switch reports comes on the dial pad's action
        filter.addAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, filter);

        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** The low-balance dialog opens the dashboard with "show_topup" to lead to a top-up. */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("show_topup")) {
            showTopUp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        showBalance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        getMenuInflater().inflate(R.menu.dashboard_screens, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                forwardSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                forwardSearch(newText);
                return true;
            }
        });
        return true;
    }

    /** Every list of the dashboard that can filter itself follows the search box. */
    void forwardSearch(String query) {
        String text = TextUtils.isEmpty(query) ? "" : query;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchListener) {
                ((SearchListener) fragment).setSearchText(text);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuDialPad) {
            startActivity(new Intent(this, XDialpadActivity.class));
        } else if (id == R.id.menuContacts) {
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.phonebook.ContactListActivity.class));
        } else if (id == R.id.menuInvite) {
            startActivity(new Intent(this, InviteSmsActivity.class));
        } else if (id == R.id.menuMyProfile) {
            startActivity(new Intent(this, MyProfileActivity.class));
        } else if (id == R.id.menuPackages) {
            startActivity(new Intent(this, PackageHomeActivity.class));
        } else if (id == R.id.menuTopUp) {
            showTopUp();
        } else if (id == R.id.menuReport) {
            startActivity(new Intent(this, ReportActivity.class));
        } else if (id == R.id.menuAbout) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.menuRates) {
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.rates.RateListActivity.class));
        } else if (id == R.id.menuDidNumbers) {
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.did.AddNewDIDActivity.class));
        } else if (id == R.id.menuExit) {
            // DialerService stops on "exit"; the dashboard closes with it.
            IntentUtil.sendExit(this);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The tab strip's lists ask for the normal toolbar back when their selection ends. */
    @Override
    public void onControlRequest(ControlRequestType requestType) {
        if (requestType == ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE) {
            showBalance();
        }
    }

    /** The switch reports the balance after registration; until then the action bar shows none. */
    private void showBalance() {
        ActionBar actionBar = getSupportActionBar();
        String balance = UserSession.getBalance();
        if (actionBar != null) {
            actionBar.setSubtitle(TextUtils.isEmpty(balance) ? null : getString(R.string.balance_subtitle, balance));
        }
    }

    /** The ways the recharge screen offers: a voucher code, a card or PayPal payment. */
    private void showTopUp() {
        final String[] options = {"option_code", "option_card", "option_paypal"};
        CharSequence[] labels = {getString(R.string.recharge_via_code),
                getString(R.string.recharge_via_credit_card), getString(R.string.recharge_via_paypal)};
        new AlertDialog.Builder(this).setTitle(R.string.menu_topup)
                .setItems(labels, (dialog, which) -> startActivity(
                        new Intent(this, RechargeContainerActivity.class).putExtra("recharge_option", options[which])))
                .show();
    }

    void setBadge(int tab, int count) {
        TextView badge = badges[tab];
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** Sign-up tells whether chats are enabled for this user; without them the tab goes. */
    private void setChatTabHidden(boolean hidden) {
        chatTabHidden = hidden;
        TabLayout.Tab chats = tabLayout.getTabAt(TAB_CHATS);
        chats.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (hidden && chats.isSelected()) {
            tabLayout.selectTab(tabLayout.getTabAt(TAB_CONTACTS));
        }
    }

    /** Until the first-run preparation marks the database ready there is none, and no chat in it. */
    private int unseenMessageCount() {
        DataHelper dataHelper = DataHelper.getInstance(this);
        String count = dataHelper == null ? null : dataHelper.getUnseenMessageCount();
        return TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
    }

    /** Fills each tab with its fragment, or with a note while that fragment is not in the build. */
    private final class TabAdapter extends FragmentPagerAdapter {
        TabAdapter() {
            // Only the tab in front is resumed: the call log counts as seen only while its tab is.
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment;
            try {
                fragment = getSupportFragmentManager().getFragmentFactory()
                        .instantiate(getClassLoader(), TAB_FRAGMENTS[position]);
                // The contacts list adds its own menu entries (account, blocked, favourites).
                args.putBoolean("KEY_HAS_OPTION_MENU", true);
            } catch (Fragment.InstantiationException e) {
                fragment = new AbsentTabFragment();
                args.putString(AbsentTabFragment.KEY_TEXT, getString(R.string.tab_not_in_build, getString(TAB_TITLES[position])));
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_FRAGMENTS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }

    /** The page of a tab whose list is not in this build: it says so. */
    public static final class AbsentTabFragment extends Fragment {
        static final String KEY_TEXT = "KEY_TEXT";

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setGravity(Gravity.CENTER);
            text.setText(requireArguments().getString(KEY_TEXT));
            return text;
        }
    }
}
