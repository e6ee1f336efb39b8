/*
 * Hosts AddNewDIDFragment in the container below a toolbar titled with the DID string. The toolbar
 * shows an Up arrow that closes the activity.
 */
package com.elvalio.itelmobiledialer.did;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class AddNewDIDActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_did);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.did_all_cap));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(getString(R.string.did_all_cap));
        }

        // A new instance is built on every creation but added only the first time. After
        // recreation, the platform fragment manager restores the earlier fragment under the
        // "add_new_did_fragment" tag.
        AddNewDIDFragment addNewDIDFragment = new AddNewDIDFragment();

        if (savedInstanceState == null)
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, addNewDIDFragment, "add_new_did_fragment")
                    .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity rather than navigating to a declared parent. The superclass
        // still handles the item and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
