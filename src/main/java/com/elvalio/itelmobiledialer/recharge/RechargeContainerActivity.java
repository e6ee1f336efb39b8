/*
 * Hosts one recharge screen, chosen by the "recharge_option" extra. "option_code" shows
 * RechargeCodeFragment, and any other value shows RechargePaymentFragment built with that option.
 * The same extra sets the toolbar title and decides whether activity results are forwarded to the
 * payment fragment. The fragment is kept under the tag "--" so it can be found again after the
 * activity is recreated.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.az.teleport.R;

public class RechargeContainerActivity extends AppCompatActivity {
    String rechargeOption;
    Toolbar toolbar;
    Fragment fragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge_container_layout);

        // The extra is required: without extras or this key, the equals calls below throw.
        rechargeOption = getIntent().getExtras().getString("recharge_option");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();

            if(rechargeOption.equals("option_code")){
                actionBar.setTitle(getString(R.string.recharge_via_code));
            }
            else if(rechargeOption.equals("option_paypal"))
                actionBar.setTitle(R.string.recharge_via_paypal);
            else {
                actionBar.setTitle(getString(R.string.recharge_via_credit_card));
            }
        }

        if(rechargeOption.equals("option_code"))
            fragment = RechargeCodeFragment.newInstance();
        else {
            fragment = RechargePaymentFragment.newInstance(rechargeOption);
        }

        // On recreation the FragmentManager restores the earlier fragment itself, so the freshly
        // built one is dropped and the field is pointed at the restored instance, which is the one
        // onActivityResult must reach.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment,"--").commit();
        else
            fragment = getSupportFragmentManager().findFragmentByTag("--");


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(!rechargeOption.equals("option_code")){

            // Results for request code 1 go to the payment fragment; the cast holds because every
            // option other than "option_code" creates a RechargePaymentFragment.
            if (requestCode == 1) {

                RechargePaymentFragment rechargePaymentFragment = (RechargePaymentFragment) fragment;

                rechargePaymentFragment.handleActivityResult(resultCode, data);

                return;
            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
