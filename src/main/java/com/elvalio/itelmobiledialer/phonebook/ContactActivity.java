package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Shows the detail fragment for one contact. It needs both the lookup key and the contact id
 * extras, and closes itself when either is missing.
 */
public class ContactActivity extends BaseActivity {

    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // "#00000000" has alpha zero, so this drawable is fully transparent.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Intent intent = getIntent();
            // Both extras must be present. If only one is there, nothing is shown and the activity
            // finishes.
            if (intent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey")
                    && intent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId")) {
                String lookupKey = intent.getStringExtra(
                        "com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey");
                // The 0L default is reached only when the extra exists but does not hold a long.
                long contactId = intent.getLongExtra(
                        "com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", 0L);
                // This extra is optional; when it is absent the fragment receives 0.
                int contactKey = intent.getIntExtra("Random number", 0);
                ContactDetailFragment fragment = ContactDetailFragment.newInstance(
                        lookupKey, contactId, contactKey);

                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, null).commit();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, but returning true still lets the menu be shown.
        return true;
    }
}
