/*
 * Shows one group's name and members and turns each edit into a command broadcast on
 * MessageFragment.DIALER_COMMAND_ACTION. onCreate wires the buttons and calls showGroup, which
 * reads the name through GroupLookup and the members through DataHelper. Rename and member removal
 * update the screen at once, without rereading stored data; adding members goes through
 * IMSPeopleSelectionActivity, and only a RESULT_OK from it reloads the list. Leaving sends
 * leavegroup and closes the screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A group's name and members (extra GROUP_ID): rename, add members, remove one (long tap), leave,
 * its notifications and its media. Each change is asked of DialerService, which tells the switch.
 */
public class GroupDetailsActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognise the return from the people picker.
     */
    static final int REQUEST_ADD_MEMBERS = 51;
    String groupId;
    /**
     * Backing list of membersAdapter; any change to it needs notifyDataSetChanged before it shows.
     */
    final ArrayList<String> members = new ArrayList<>();
    ArrayAdapter<String> membersAdapter;
    TextView nameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        groupId = getIntent().getStringExtra("GROUP_ID");
        // Without a group id there is nothing to show or send commands for, so the screen closes.
        if (TextUtils.isEmpty(groupId)) {
            finish();
            return;
        }
        nameView = findViewById(R.id.groupName);
        ListView list = findViewById(R.id.memberList);
        membersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, members);
        list.setAdapter(membersAdapter);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmRemove(members.get(position));
            return true;
        });
        nameView.setOnClickListener(v -> askNewName());
        findViewById(R.id.addMembers).setOnClickListener(v -> {
            Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
            // Passing the group id makes the picker add to this group instead of creating a new
            // one.
            intent.putExtra("GROUP_ID", groupId);
            startActivityForResult(intent, REQUEST_ADD_MEMBERS);
        });
        findViewById(R.id.groupNotifications).setOnClickListener(v -> {
            Intent intent = new Intent(this, GroupCustomNotificationsActivity.class);
            intent.putExtra("CONTACT_NUMBER", groupId);
            startActivity(intent);
        });
        findViewById(R.id.groupMedia).setOnClickListener(v -> {
            Intent intent = new Intent(this, MediaDetailsActivity.class);
            intent.putExtra("CONTACT_NUMBER", groupId);
            intent.putExtra("CONTACT_NAME", nameView.getText().toString());
            // is_group is true because the id passed under CONTACT_NUMBER is a group id, not a
            // phone number.
            intent.putExtra("is_group", true);
            startActivity(intent);
        });
        findViewById(R.id.leaveGroup).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.leaveGroupQuestion)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    sendCommand("leavegroup", groupId);
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
        showGroup();
    }

    void showGroup() {
        // find never returns null: an unstored group comes back with an empty name, so the id is
        // shown in its place.
        GroupLookup group = GroupLookup.find(this, groupId);
        nameView.setText(TextUtils.isEmpty(group.name) ? groupId : group.name);
        // Cleared before refilling so a reload after adding members does not repeat rows.
        members.clear();
        String[] numbers = DataHelper.getInstance(this).getGroupMemberNumbers(groupId);
        if (numbers != null) {
            members.addAll(Arrays.asList(numbers));
            // The user's own number is left out, so it cannot be long-tapped for removal; remove
            // drops only its first occurrence.
            members.remove(UserSession.getUserNumber());
        }
        membersAdapter.notifyDataSetChanged();
    }

    /**
     * The two overloads differ only in the extra's type; the key tells the receiver what to read,
     * e.g. leavegroup with the id alone, changegroupname and removegroupmember with {groupId,
     * value}.
     */
    void sendCommand(String key, String value) {
        Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void sendCommand(String key, String[] values) {
        Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
        intent.putExtra(key, values);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void askNewName() {
        final EditText input = new EditText(this);
        input.setText(nameView.getText());
        new AlertDialog.Builder(this)
                .setTitle(R.string.groupName)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // A blank or whitespace-only name is ignored: no command is sent and the shown
                    // name stays.
                    if (!name.isEmpty()) {
                        sendCommand("changegroupname", new String[]{groupId, name});
                        nameView.setText(name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmRemove(final String number) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.removeMemberQuestion, number))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    sendCommand("removegroupmember", new String[]{groupId, number});
                    // The member is taken off the local list right away; the list is not reread
                    // from the database here.
                    members.remove(number);
                    membersAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request leaves the member list as it was.
        if (requestCode == REQUEST_ADD_MEMBERS && resultCode == RESULT_OK) {
            showGroup();
        }
    }
}
