/*
 * Hosts DIDNumberSettingsFragment below a toolbar titled with the DID string. The launching
 * intent's extras are passed through unchanged as the fragment's arguments, so the fragment
 * depends on whatever the caller put in them.
 */
package com.elvalio.itelmobiledialer.did;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class DIDNumberSettingsActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_did_number_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.did_all_cap));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(getString(R.string.did_all_cap));
        }
        DIDNumberSettingsFragment didNumberSettingsFragment = new DIDNumberSettingsFragment();
        // The whole extras Bundle is handed over, and it is null when the intent carries no
        // extras.
        didNumberSettingsFragment.setArguments(getIntent().getExtras());
        // The guard prevents a second fragment from being added after recreation, because the
        // fragment manager restores the first one itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.container,didNumberSettingsFragment,"DIDNumberSettingsFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the superclass still gets the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
