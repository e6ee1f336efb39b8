/*
 * Lists subscribers for multiple choice and, on done, either adds the checked numbers to an
 * existing group (GROUP_ID given) or opens MessageActivity to start a new group under the typed
 * name. numbers holds each row's number at the same position as the adapter's label, so checked
 * positions map back to numbers. The static instance points at the live screen from onCreate until
 * its onDestroy, letting onProfileImageUpdated reload the list on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;

/**
 * Picks app users from the subscribers. With a GROUP_ID extra they are added to that group;
 * otherwise a new group of them is created under the name typed and its chat opens.
 */
public class IMSPeopleSelectionActivity extends BaseActivity {
    /** The open screen, so a changed profile picture can refresh it. */
    static IMSPeopleSelectionActivity instance;
    /**
     * Parallel to the adapter rows: the label at position i belongs to numbers.get(i).
     */
    final ArrayList<String> numbers = new ArrayList<>();
    ArrayAdapter<String> adapter;
    ListView list;
    String groupId;

    /** A subscriber's picture or name changed: the open list shows it again. */
    public static void onProfileImageUpdated(String userName) {
        final IMSPeopleSelectionActivity activity = instance;
        if (activity != null) {
            // The reload is posted to the UI thread because it changes the adapter; with no screen
            // open nothing happens.
            activity.runOnUiThread(() -> activity.loadSubscribers());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ims_people_selection);
        groupId = getIntent().getStringExtra("GROUP_ID");
        EditText nameInput = findViewById(R.id.newGroupName);
        // The name field is only needed for a new group and is hidden when adding to one.
        nameInput.setVisibility(TextUtils.isEmpty(groupId) ? android.view.View.VISIBLE : android.view.View.GONE);
        list = findViewById(R.id.peopleList);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        list.setAdapter(adapter);
        findViewById(R.id.doneButton).setOnClickListener(v -> done(nameInput.getText().toString().trim()));
        instance = this;
        loadSubscribers();
    }

    @Override
    public void onDestroy() {
        // instance is cleared only while it still refers to this screen, so a newer screen's
        // reference survives.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    void loadSubscribers() {
        numbers.clear();
        adapter.clear();
        Cursor cursor = DataHelper.getInstance(this).getSubscribers();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                numbers.add(number);
                // A row shows "name (number)", or the bare number when no name is stored.
                adapter.add(TextUtils.isEmpty(name) ? number : name + " (" + number + ")");
            }
            cursor.close();
        }
    }

    ArrayList<String> checkedNumbers() {
        ArrayList<String> checked = new ArrayList<>();
        // The array can hold positions checked and then unchecked with a false value, so each
        // value is tested.
        SparseBooleanArray positions = list.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                checked.add(numbers.get(positions.keyAt(i)));
            }
        }
        return checked;
    }

    void done(String groupName) {
        ArrayList<String> checked = checkedNumbers();
        // With nothing checked the tap does nothing and the screen stays open.
        if (checked.isEmpty()) {
            return;
        }
        if (!TextUtils.isEmpty(groupId)) {
            Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
            // All checked numbers go in one command joined by ";", e.g. {"g1", "111;222"}.
            intent.putExtra("addgroupmember", new String[]{groupId, TextUtils.join(";", checked)});
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // RESULT_OK is what makes GroupDetailsActivity reload its member list.
            setResult(RESULT_OK);
        } else {
            // A new group needs a name; without one the tap does nothing and the screen stays
            // open.
            if (groupName.isEmpty()) {
                return;
            }
            Intent chat = new Intent(this, MessageActivity.class);
            chat.putExtra("GROUP_NAME", groupName);
            chat.putStringArrayListExtra("SELECTED_NUMBERS", checked);
            startActivity(chat);
        }
        finish();
    }
}
