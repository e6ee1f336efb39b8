/*
 * Lets the user pick a target for an ongoing call from either a contact list or a dial pad, or add
 * members when existing member numbers are passed in. onCreate reads the intent extras, sets the
 * toolbar title and adds both fragments, keeping the dial pad hidden until the floating button
 * reveals it. Back navigation first hides a visible dial pad before leaving. A local broadcast
 * carrying a created group's id opens that group's details, and the activity closes itself as soon
 * as it is paused.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.ims.GroupDetailsActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ContactPickerInCallProgressingActivity extends BaseActivity {

    /**
     * Set only when the launching intent carries EXISTING_GROUP_MEMBER_NUMBERS; it chooses both
     * the toolbar title and which fragment factory is called.
     */
    boolean isAddingMembers = false;
    boolean isSingleChat = false;
    Fragment contactListFragment;
    Fragment dialPadFragment;
    String[] existingGroupMemberNumbers;
    FloatingActionButton fab;
    Dialog progressDialog = null;
    String callId;

    Toolbar toolbar;
    String groupId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_progressing_contact_picker_new);

        // Registered here and unregistered in onPause, which also finishes the activity, so each
        // instance registers once and unregisters once.
        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(groupCreatedReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        if (getIntent().hasExtra("EXISTING_GROUP_MEMBER_NUMBERS")) {
            existingGroupMemberNumbers = getIntent().getStringArrayExtra("EXISTING_GROUP_MEMBER_NUMBERS");
            isAddingMembers = true;
        }

        isSingleChat = getIntent().getBooleanExtra("KEY_IS_SINGLE_CHAT", false);

        callId = getIntent().getStringExtra("callID");


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (isAddingMembers) {
                getSupportActionBar().setTitle("Add a Member");
            } else {
                getSupportActionBar().setTitle(R.string.call_redirect);
            }
        }


        fab = findViewById(R.id.fab);

        if (isAddingMembers) {
            // The member-adding variant also receives the existing numbers; both variants get
            // callId, which is null when the intent had no "callID" extra.
            contactListFragment = CallTransferringContactSelectionFragment.newInstance(CallTransferringContactSelectionFragment.ContactType.ALL, existingGroupMemberNumbers, callId);
        } else {
            contactListFragment = CallTransferringContactSelectionFragment.newInstance(CallTransferringContactSelectionFragment.ContactType.ALL, callId);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactListFragment, ContactSelectionFragment.tag()).commit();

        dialPadFragment = new DialPadFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.dialPadHolder, dialPadFragment, FragmentTags.dialPad()).commit();

        // Both fragments are added up front, so toggling the holder's visibility reuses the same
        // dial pad fragment instead of creating a new one.
        findViewById(R.id.dialPadHolder).setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the dial pad are shown alternately; onBackPressed brings the
                // button back when it hides the pad.
                findViewById(R.id.dialPadHolder).setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(groupCreatedReceiver);
        // Finishing on every pause means leaving the screen, even briefly, ends the picker instead
        // of returning to it later.
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }


    @Override
    public void onBackPressed() {
        // A back press while the dial pad is showing only hides it; a second press falls through
        // to normal back handling.
        if (findViewById(R.id.dialPadHolder).getVisibility() == View.VISIBLE) {
            findViewById(R.id.dialPadHolder).setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
            finish();
        }
    }


    BroadcastReceiver groupCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // Broadcasts on this action with no extras, or without the group_created key, are
            // ignored.
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {

                groupId = bundle.getString("com.elvalio.itelmobiledialer.message.group_created");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The received id is kept in groupId and passed as GROUP_ID to the group details
                // screen.
                Intent intnt = new Intent(context.getApplicationContext(), GroupDetailsActivity.class);
                intnt.putExtra("GROUP_ID", groupId);
                intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intnt);
            }
        }
    };


}
