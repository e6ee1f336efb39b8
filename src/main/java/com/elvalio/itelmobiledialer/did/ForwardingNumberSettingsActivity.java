/*
 * Hosts ForwardingNumberSettingsFragment below a toolbar titled for setting the call-forwarding
 * number, with an Up arrow that closes the activity. The launching intent's extras go to the
 * fragment as its arguments.
 */
package com.elvalio.itelmobiledialer.did;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ForwardingNumberSettingsActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This reuses the add-DID layout, so it relies on that layout providing both R.id.toolbar
        // and R.id.container.
        setContentView(R.layout.activity_add_new_did);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.call_forwarding_set_number));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(getString(R.string.call_forwarding_set_number));
        }
        ForwardingNumberSettingsFragment forwardingNumberSettingsFragment = new ForwardingNumberSettingsFragment();
        // The extras are passed as they are and are null if the caller sent none, so the fragment
        // must read its arguments with that in mind.
        forwardingNumberSettingsFragment.setArguments(this.getIntent().getExtras());
        getFragmentManager()
                .beginTransaction()
                .add(R.id.container, forwardingNumberSettingsFragment, "forwarding_number_Settings_activity")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
