/*
 * Hosts a contact list and a dial pad on one screen and keeps the list filtered by what the user
 * types. The pad fragment reports each change through onNumberChanged, which filters the contacts.
 * When the pad is hidden, by a control request or a key press, the toolbar search view takes over
 * filtering and starts from the typed number. The floating button brings the pad back and hides
 * the search view again. The shared keyPadShown flag decides whether a key press hides the pad or
 * closes the activity, and a locally registered receiver refreshes number formatting when a
 * call-finish broadcast arrives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.ims.DimensionUtil;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.DialPadListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.ToolbarUtil;

public class DialPadActivity extends BaseActivity implements com.elvalio.itelmobiledialer.interfaces.Controllable, DialPadListener {
    ContactsFragment contactFragment;
    DialPadFragment keyPadFragment;
    SearchView searchView;

    FrameLayout keyPadContainer;

    FloatingActionButton fabShowDialPad;

    View keyPadMother;

    /**
     * Only intents carrying a "call_finish" extra trigger a refresh; both actions registered in
     * onCreate reach this receiver.
     */
    BroadcastReceiver callFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("call_finish")) {
                NumberFormatter.refresh(DialPadActivity.this);
            }
        }
    };

    /**
     * Starts true because the layout shows the pad at first; only the button click and hideKeyPad
     * change it.
     */
    boolean keyPadShown = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dial_pad_layout);

        keyPadMother = findViewById(R.id.keyPadHolderMother);
        keyPadContainer = (FrameLayout) findViewById(R.id.keyPadHolder);

        // The key pad takes 65% of the screen height
        final ViewGroup.LayoutParams layoutParams = keyPadContainer.getLayoutParams();
        // For example, a screen height of 2000 pixels gives a pad container 1300 pixels tall.
        layoutParams.height = (int) (DimensionUtil.getScreenHeight(this) * 0.65);
        keyPadContainer.setLayoutParams(layoutParams);

        ToolbarUtil.setToolbarTitle(this, getString(R.string.dialPad));

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(mToolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.dialPad));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.show();
        }

        fabShowDialPad = (FloatingActionButton) findViewById(R.id.fabShowDialPad);
        fabShowDialPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyPadShown = true;
                // Sliding back to translation 0 undoes the one-screen-height offset applied in
                // hideKeyPad.
                keyPadMother.animate().translationY(0).setDuration(500);
                fabShowDialPad.animate().scaleX(0).scaleY(0).setDuration(250);
                fabShowDialPad.setVisibility(View.GONE);

                // Reapplies the pad's current number as the filter, replacing any query typed into
                // the search view while the pad was hidden.
                contactFragment.filter(keyPadFragment.numberField.getNumber());
                if (searchView != null) {
                    searchView.setVisibility(View.GONE);
                }
            }
        });
        // The button starts scaled to zero, so the scale-up to 1 in hideKeyPad is what makes it
        // appear.
        fabShowDialPad.setScaleX(0);
        fabShowDialPad.setScaleY(0);
        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        intentFilter.addAction("com.elvalio.dialer.broadcastfromdialer");
        // Only broadcasts sent through the local broadcast manager in this process reach the
        // receiver, and this registration must be matched by the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(callFinishReceiver, intentFilter);

        // These fields are used directly by the filter calls and numberField reads in later
        // callbacks, so they must be set before any listener or key event runs.
        contactFragment = ContactsFragment.newInstance();
        keyPadFragment = new DialPadFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.contactHolder, contactFragment, contactFragment.getTag())
                .commit();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.keyPadHolder, keyPadFragment, FragmentTags.getFragmentTag())
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes formatting each time the activity comes back to the front, the same refresh
        // the receiver does after a call.
        NumberFormatter.refresh(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops the receiver from calling into an activity that is being
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callFinishReceiver);
        super.onDestroy();
    }

    @Override
    public final void onControlRequest(Controllable.ControlRequestType controlRequestType) {
        // Every other request type is ignored.
        if (controlRequestType == Controllable.ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD) {
            hideKeyPad();
            showSearchView();
        }
    }

    // Any key first hides the key pad; once it is hidden, the activity is closed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyPadShown) {
            hideKeyPad();
            showSearchView();
        } else {
            finish();
        }
        // Returning true consumes every key, including back, so the default key handling never
        // runs.
        return true;
    }

    /**
     * Does nothing until the options menu has created the view. Expanding it and setting the query
     * without submitting fires onQueryTextChange, which filters the contacts by the typed number.
     */
    private void showSearchView() {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            searchView.setQuery(keyPadFragment.numberField.getNumber(), false);
        }
    }

    private void hideKeyPad() {
        keyPadShown = false;
        // An offset of a full screen height moves the pad below the bottom edge.
        keyPadMother.animate().translationY(DimensionUtil.getScreenHeight(this)).setDuration(500);
        fabShowDialPad.setVisibility(View.VISIBLE);
        fabShowDialPad.animate().scaleX(1).scaleY(1).setDuration(250);
    }

    @Override
    public final void onNumberChanged(String typedText) {
        contactFragment.filter(typedText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.app_bar_search);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Reset first, so a menu without the search item leaves the field null instead of a view
        // from an earlier menu.
        searchView = null;
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setVisibility(View.GONE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to the SearchView's default handling,
                    // configured through the searchable info above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // An empty or null query is turned into "", so filter never receives null.
                    if (TextUtils.isEmpty(query)) {
                        contactFragment.filter("");
                    } else {
                        contactFragment.filter(query);
                    }
                    return true;
                }
            });
            // Sets the view to GONE once more after 100 ms. The null check is needed because the
            // field may be cleared when the menu is created again.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }
        return true;
    }
}
