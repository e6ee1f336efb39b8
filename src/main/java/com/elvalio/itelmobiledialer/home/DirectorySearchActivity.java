/*
 * Hosts a directory search screen made of one contact selection fragment, seeded with the intent's
 * search_text extra. On recreation the existing fragment is found by tag instead of adding
 * another, and on each resume the fragment's current query is resubmitted so its results refresh.
 * The up button behaves like back.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class DirectorySearchActivity extends BaseActivity {
    Toolbar toolbar;
    String searchText;

    /**
     * Chooses the toolbar title; at its default of false, the directory-search string is used.
     */
    boolean addMemberMode = false;
    Fragment contactFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_search);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (addMemberMode)
                getSupportActionBar().setTitle("Add a Member");

            else
                getSupportActionBar().setTitle(R.string.salam_directory_search);

        }


        searchText = getIntent().getStringExtra("search_text");


        // After a configuration change or a process restore, the fragment manager already holds
        // the fragment under this tag, so reusing it avoids stacking a second copy in
        // contactListHolder.
        if (savedInstanceState != null)
            contactFragment = getSupportFragmentManager().findFragmentByTag(ContactSelectionFragment.getFragmentTag());
        if (contactFragment == null) {
            contactFragment = DirectorySearchContactSelectionFragment.newInstance(searchText);
            getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag()).commit();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only once the fragment has built its views; setQuery with submit set to true reruns
        // the search with the text already typed, for example after returning from another screen.
        if (contactFragment != null)
            if (((DirectorySearchContactSelectionFragment) contactFragment).rootView != null) {
                Log.d("Jordan", " called");
                if (((DirectorySearchContactSelectionFragment) contactFragment).searchView != null) {
                    ((DirectorySearchContactSelectionFragment) contactFragment).searchView.setQuery(((DirectorySearchContactSelectionFragment) contactFragment).searchView.getQuery().toString(), true);
                }
            }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Other menu items return false, so they are not consumed here.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Jordan", "directorysearch: onactivityresult");
        super.onActivityResult(requestCode, resultCode, data);
    }


}
