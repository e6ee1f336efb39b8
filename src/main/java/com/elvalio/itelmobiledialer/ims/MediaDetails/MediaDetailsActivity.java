/*
 * Shows a contact's or group's shared media, documents and links as three swipeable tabs under a
 * header whose text field also serves as a search box. onCreate reads the contact number, name and
 * group flag from the intent extras and gives the number and flag to three fragments. It registers
 * them in a fixed order with a pager adapter whose page titles come from the static tabTitles
 * array filled just before. Selecting a tab moves the pager and calls updateSearchUi, which,
 * together with onClick, toggles searchMode and switches searchSpace between a disabled label and
 * an editable field. Back first leaves search mode and otherwise closes the activity.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.az.teleport.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MediaDetailsActivity extends BaseActivity implements View.OnClickListener,
        TabLayout.OnTabSelectedListener
{
    MediaFragment mediaFragment;
    DocumentsFragment documentsFragment;
    LinksFragment linksFragment;
    /**
     * Read from the "is_group" extra (default false) and copied into each fragment before it is
     * added.
     */
    boolean isGroup;

    /**
     * Holds the title of the tab most recently left; only onTabUnselected writes it.
     */
    String selectedTabTitle;
    ArrayList<Object> fragments = new ArrayList<>();
    ImageView backButton, searchButton;
    TextView headerText;
    EditText searchSpace;
    private String contactNumber;
    private String contactName;
    private TabLayout tabLayout;
    /**
     * Static because the static nested TabPagerAdapter cannot reach instance fields; index i must
     * match the i-th addFragment call, and each onCreate overwrites it.
     */
    private static String[] tabTitles;
    private ViewPager viewPager;
    /**
     * True while searchSpace is an editable, cleared field rather than a label; the search button
     * sets it, and the back button or selecting tab 0 clears it.
     */
    boolean searchMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail_activity);

        // Must be filled before setupWithViewPager, because the TabLayout pulls each tab's text
        // from getPageTitle at that point.
        tabTitles = new String[3];
        tabTitles[0] = getString(R.string.MEDIA);
        tabTitles[1] = getString(R.string.DOCUMENTS);
        tabTitles[2] = getString(R.string.LINKS);

        // Precondition: the launching intent must carry extras, since getExtras() is dereferenced
        // without a null check.
        contactNumber = getIntent().getExtras().getString("CONTACT_NUMBER");
        contactName = getIntent().getExtras().getString("CONTACT_NAME");
        isGroup = getIntent().getExtras().getBoolean("is_group", false);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        backButton = (ImageView) findViewById(R.id.backButton);
        searchButton = (ImageView) findViewById(R.id.searchButton);
        searchButton.setVisibility(View.GONE);
        searchSpace = findViewById(R.id.searchSpace);
        headerText =  (TextView) findViewById(R.id.headerText);

        // Adding media, documents and links in that order fixes their pager positions at 0, 1 and
        // 2, matching tabTitles.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mediaFragment = new MediaFragment();
        mediaFragment.fragmentName = getString(R.string.Media);
        Log.e("fragment name", mediaFragment.fragmentName);
        MediaFragment fragment1 = mediaFragment;
        fragment1.isGroup = isGroup;
        fragment1.contactNumber = contactNumber;
        Log.e("fragment param", fragment1.contactNumber);
        tabPagerAdapter.addFragment(mediaFragment);
        documentsFragment = new DocumentsFragment();
        documentsFragment.fragmentName = getString(R.string.Document);
        Log.e("fragment name", documentsFragment.fragmentName);
        DocumentsFragment fragment2 = documentsFragment;
        fragment2.isGroup = isGroup;
        fragment2.contactNumber = contactNumber;
        Log.e("fragment param", fragment2.contactNumber);
        tabPagerAdapter.addFragment(documentsFragment);
        linksFragment = new LinksFragment();
        linksFragment.fragmentName = getString(R.string.links_uppercase);
        Log.e("fragment name", linksFragment.fragmentName);
        LinksFragment fragment3 = linksFragment;
        fragment3.isGroup = isGroup;
        fragment3.contactNumber = contactNumber;
        Log.e("fragment param", fragment3.contactNumber);
        tabPagerAdapter.addFragment(linksFragment);
        viewPager.setAdapter(tabPagerAdapter);
        // Creates one tab per adapter page, titled by getPageTitle, and keeps the tab selection
        // and the pager page in step.
        tabLayout.setupWithViewPager(viewPager);
        // From here on every tab change also runs onTabSelected, which refreshes the search UI.
        this.tabLayout.addOnTabSelectedListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // The name is cut at the first marker; e.g. "Team_:::*:::_42" becomes "Team". The split
        // pattern escapes * because split takes a regex, while contains matches the text
        // literally.
        if (contactName != null && contactName.contains("_:::*:::_"))
        {
            contactName = contactName.split("_:::\\*:::_")[0];
        }
        headerText.setText(contactName);
        // Run once here so the header starts in the tab-0 state, since no tab-selected callback
        // has fired yet.
        updateSearchUi();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(contactName);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity; the method returns false even then, so the
        // item is never reported as consumed.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On tab 0 searching is switched off: the button is made INVISIBLE (it keeps its layout
     * space), and the field shows the media label, disabled, in white on the light primary colour.
     * On tabs 1 and 2 the button is GONE, and the field shows the label when not searching, or is
     * cleared and enabled when searching.
     */
    private void updateSearchUi()
    {
        if (tabLayout.getSelectedTabPosition() == 0)
        {
            searchMode = false;
            searchButton.setVisibility(View.INVISIBLE);
            searchSpace.setText(getString(R.string.media));

            searchSpace.setEnabled(false);
            searchSpace.setTextColor(getResources().getColor(R.color.white));
            searchSpace.setBackgroundColor(getResources().getColor(R.color.color_primary_light));
         } else
        {
            if (!searchMode)
            {
                searchButton.setVisibility(View.GONE);
                searchSpace.setText(getString(R.string.media));
            } else
            {
                searchButton.setVisibility(View.GONE);
                searchSpace.setText("");
                searchSpace.setEnabled(true);
            }


        }
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        updateSearchUi();
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
        this.selectedTabTitle = tab.getText().toString();
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Pages are served from fragmentList by position, so page count and order follow the
     * addFragment calls exactly.
     */
    public final static class TabPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragmentList = new ArrayList();
        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        public final void addFragment(Fragment fragment)
        {
            fragmentList.add(fragment);
        }
        @Override
        public final Fragment getItem(int position)
        {
            return fragmentList.get(position);
        }
        @Override
        public final int getCount()
        {
            return fragmentList.size();
        }
        @Override
        public final CharSequence getPageTitle(int position){
            return tabTitles[position];
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.backButton:
                // In search mode, Back restores the disabled label look, shows the search button
                // and leaves search mode instead of closing.
                if (searchMode)
                {
                    searchSpace.setText(getString(R.string.media));
                    searchSpace.setTextColor(getResources().getColor(R.color.white));
                    searchSpace.setEnabled(false);
                    searchSpace.setBackgroundColor(getResources().getColor(R.color.color_primary_light));
                    searchSpace.setVisibility(View.VISIBLE);
                    searchMode = false;
                    searchButton.setVisibility(View.VISIBLE);
                } else
                {
                    finish();
                }
                break;
            case R.id.searchButton:
                // Clears and enables the field for typing and hides the button while the search is
                // active.
                searchSpace.setText("");
                searchMode = true;
                searchSpace.setEnabled(true);
                searchButton.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
