package com.elvalio.itelmobiledialer.home;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Shows the favourite contacts. It reuses the blocked-contact layout and its holder id.
 */
public class FavoriteContactsActivity extends BaseActivity {
    Toolbar toolbar;
    Fragment contactFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contact_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = c().a();

        if (actionBar != null) {

            actionBar.a(getString(R.string.favorite));
            actionBar.b(true);
            actionBar.a(true);
        }


        contactFragment = ContactListFragment.newInstance(ContactListFragment.ContactType.FAVORITE);
        // The fragment is a ContactListFragment but carries FavoriteContactsFragment's tag. Any
        // lookup must use that tag.
        getSupportFragmentManager().a().a(R.id.blockedContactHolder, contactFragment, FavoriteContactsFragment.getFragmentTag()).b();


    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen. False is returned in every case.
        if (id == android.R.id.home) {
            finish();
        }
        return false;
    }
}
