/*
 * Shows the user's favorite contacts, using a ContactListFragment of FAVORITE type inside the
 * layout shared with the blocked-contacts screen, with an up button that closes the screen.
 */
package com.elvalio.itelmobiledialer.home;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class FavoriteContactsActivity extends BaseActivity {
    Toolbar toolbar;
    Fragment contactFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contact_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setTitle(getString(R.string.favorite));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // The fragment is looked up by the FavoriteContactsFragment tag before one is created, so
        // a recreated activity reuses the restored fragment instead of adding a duplicate; on a
        // fresh start the lookup finds nothing.
        contactFragment = getSupportFragmentManager().findFragmentByTag(FavoriteContactsFragment.getFragmentTag());
        if (contactFragment == null) {
            contactFragment = ContactListFragment.newInstance(ContactListFragment.ContactType.FAVORITE);
            getSupportFragmentManager().beginTransaction().add(R.id.blockedContactHolder, contactFragment, FavoriteContactsFragment.getFragmentTag()).commit();
        }


    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity; the method returns false for every item, including home.
        if (id == android.R.id.home) {
            finish();
        }
        return false;
    }
}
