/*
 * Hosts the package screen: the purchased-packages list goes in containerOne and the purchase
 * fragment in containerTwo, under a toolbar used as the action bar. The toolbar's up arrow closes
 * the activity.
 */
package com.elvalio.itelmobiledialer.packageselection;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.packageselection.purchase.PurchaseFragment;
import com.elvalio.itelmobiledialer.packageselection.ui.PurchasedPackagesFragment;

public class PackageHomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_home);

        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores them and adding again would stack duplicates in each container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.containerOne, new PurchasedPackagesFragment(), "global_number_fragment").commit();
            getFragmentManager().beginTransaction().add(R.id.containerTwo, new PurchaseFragment(), "global_number_fragment_Two").commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.package_title);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(getString(R.string.package_title));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow reports android.R.id.home, and here it finishes the activity
        // instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
