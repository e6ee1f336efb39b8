/*
 * Hosts a ContactListFragment in BLOCKED mode under a toolbar with an Up arrow that closes the
 * screen.
 */
package com.elvalio.itelmobiledialer.home.blocklist;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The numbers the user has blocked on the switch, each with an Unblock button. The list follows
 * the block table, which the switch's replies update.
 */
public class BlockedContactActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contact_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar title and Up arrow are set only when the support action bar exists.
        if (actionBar != null) {
            actionBar.setTitle(R.string.blocked_contacts);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Added only on first creation; after recreation the fragment manager restores the
        // fragment already there, so no second copy is stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.blockedContactHolder, ContactListFragment.newInstance(ContactListFragment.ContactType.BLOCKED))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
