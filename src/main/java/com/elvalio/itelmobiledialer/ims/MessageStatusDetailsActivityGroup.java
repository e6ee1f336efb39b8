/*
 * Lists, for one group message, which members have seen it and which have only received it.
 * loadEntries reads every status row for the call id into two lists, and bindLists puts a
 * StatusAdapter over each list. Tapping a row in the seen list toggles the static selectedPosition
 * and rebinds, which makes that row show both its read time and its delivered time. A local
 * broadcast with the status-update extra reloads the entries and rebinds; the receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageStatusDetailsActivityGroup extends BaseActivity {

    private ListView seenList, deliveredList;
    /**
     * Created in onCreate before the first loadEntries and bindLists, because every adapter
     * formats times with it.
     */
    private SimpleDateFormat dateFormat;

    private String callId;

    /**
     * The activity owns both lists; loadEntries clears and refills them in place, and the adapters
     * are built directly over these same instances.
     */
    private final ArrayList<StatusEntry> seenEntries = new ArrayList<>();
    private final ArrayList<StatusEntry> deliveredEntries = new ArrayList<>();

    /**
     * Renders one StatusEntry per row, and listType decides which label and time views are
     * visible.
     */
    final class StatusAdapter extends ArrayAdapter<StatusEntry> {
        private final Context context;
        final LayoutInflater inflater;
        private final ListType listType;

        StatusAdapter(Context context, List<StatusEntry> items, ListType listType) {
            super(context, 0, items);
            this.context = context;
            // The context must be an Activity for this cast; bindLists always passes the activity
            // itself.
            inflater = ((Activity) context).getLayoutInflater();
            this.listType = listType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A new row is inflated only when there is no view to recycle, and its views are
            // cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.message_status_details_list_single_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.photoView = (ImageView) convertView.findViewById(R.id.ivProfilePhoto);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvNameOfQuotee);

                viewHolder.readLabelView = (TextView) convertView.findViewById(R.id.tvReadLabel);
                viewHolder.readTimeView = (TextView) convertView.findViewById(R.id.tvReadTime);
                viewHolder.deliveredLabelView = (TextView) convertView.findViewById(R.id.tvDeliveredLabel);
                viewHolder.deliveredTimeView = (TextView) convertView.findViewById(R.id.tvDeliveredTime);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            StatusEntry entry = getItem(position);

            String imgUri, name;

            // The name is the cached display name if one exists, else the raw number; the image is
            // the avatar file path, else the cached label for the number.
            if(entry != null) {
                name = entry.number;

                if(DialerCache.displayNames.containsKey(entry.number)) {
                    name = DialerCache.displayNames.get(entry.number);
                }

                imgUri = AvatarFiles.getAvatarPath(context, entry.number);
                if(imgUri == null) {
                    imgUri = DialerCache.labels.get(entry.number);
                }

            } else {
                name = "";
                imgUri = null;
            }

            ImageUtil.loadImage(MessageStatusDetailsActivityGroup.this, imgUri,
                    viewHolder.photoView, R.drawable.person);
            viewHolder.nameView.setText(name);

            // Delivered rows show only the delivered time. A seen row shows only its read time
            // unless it is the selected position, in which case both labels and both times appear.
            if(listType == ListType.DELIVERED) {
                viewHolder.readTimeView.setVisibility(View.GONE);
                viewHolder.readLabelView.setVisibility(View.GONE);
                viewHolder.deliveredLabelView.setVisibility(View.GONE);
                viewHolder.deliveredTimeView.setVisibility(View.VISIBLE);

            } else {
                if (selectedPosition != -1 && selectedPosition == position) {
                    viewHolder.deliveredTimeView.setVisibility(View.VISIBLE);
                    viewHolder.readLabelView.setVisibility(View.VISIBLE);
                    viewHolder.deliveredLabelView.setVisibility(View.VISIBLE);
                    viewHolder.readTimeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deliveredTimeView.setVisibility(View.GONE);
                    viewHolder.readLabelView.setVisibility(View.GONE);
                    viewHolder.deliveredLabelView.setVisibility(View.GONE);
                    viewHolder.readTimeView.setVisibility(View.VISIBLE);
                }
            }

            // A zero time prints the pending string; otherwise dateFormat gives the full English
            // month name, day, year and a 24-hour time.
            if(entry != null) {
                viewHolder.readTimeView.setText(entry.seenTime == 0 ? AppContext.context.getString(R.string.pending) : dateFormat.format(entry.seenTime));
                viewHolder.deliveredTimeView.setText(entry.deliveredTime == 0 ? AppContext.context.getString(R.string.pending) : dateFormat.format(entry.deliveredTime));
            }

            return convertView;
        }

        final class ViewHolder {
            ImageView photoView;
            TextView nameView;

            TextView readLabelView, deliveredLabelView;
            TextView readTimeView, deliveredTimeView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_message_status_details_activity_layout);

        dateFormat = new SimpleDateFormat("dd MMMM, yyyy HH:mm", Locale.ENGLISH);

        // Both KEY_CALL_ID and KEY_GROUP_ID must be present and non-empty, otherwise finish() is
        // called; groupId is only checked here.
        if (!getIntent().hasExtra("KEY_CALL_ID") || !getIntent().hasExtra("KEY_GROUP_ID")) {
            finish();
        } else {
            callId = getIntent().getStringExtra("KEY_CALL_ID");
            String groupId = getIntent().getStringExtra("KEY_GROUP_ID");
            if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(groupId)) {
                finish();
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.messageInfo));
        }

        seenList = (ListView) findViewById(R.id.lvSeen);
        deliveredList = (ListView) findViewById(R.id.lvDelivered);

        // Entries are loaded before binding so the new adapters see filled lists.
        loadEntries();
        bindLists();

        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.xdatabase");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, filter);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.messageBubbleHolder, MessageBubbleFragment.newInstance(callId)).commit();
    }

    /**
     * On an update, the lists are rebuilt from the store and fresh adapters are bound.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED")) {
                loadEntries();
                bindLists();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
    }

    /**
     * Each call creates new adapters and a new click listener, so a rebind picks up both refreshed
     * entries and a changed selection.
     */
    private void bindLists() {

        StatusAdapter seenAdapter = new StatusAdapter(this, seenEntries, ListType.SEEN);
        seenList.setAdapter(seenAdapter);
        seenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This toggles the selection. Tapping row 2 sets it to 2; tapping row 2 again
                // resets it to -1; tapping row 4 next sets it to 4.
                if(i == selectedPosition) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = i;
                }

                bindLists();
            }
        });

        StatusAdapter deliveredAdapter = new StatusAdapter(this, deliveredEntries, ListType.DELIVERED);
        deliveredList.setAdapter(deliveredAdapter);
    }

    /**
     * SEEN rows can expand on selection; DELIVERED rows always show just the delivered time.
     */
    enum ListType { SEEN, DELIVERED }

    /**
     * Because this is static, all instances of the activity share it, and its value persists until
     * a click changes it; -1 means no row is expanded.
     */
    private static int selectedPosition = -1;

    /**
     * Each status row goes into at most one list. A nonzero seen_time puts it in the seen list
     * with its delivery time kept. A zero seen_time with a nonzero delivery_time puts it in the
     * delivered list. If both are zero, the row is skipped.
     */
    private void loadEntries() {
        seenEntries.clear();
        deliveredEntries.clear();

        Cursor c = MessageStatusDb.MessageStatusReader.getMessageStatusCursor(callId);
        if(c != null && c.moveToFirst()) {
            AppLog.logCursor(c);
            do {
                long seenTime = c.getLong(c.getColumnIndex("seen_time"));
                long deliveryTime = c.getLong(c.getColumnIndex("delivery_time"));
                String number = c.getString(c.getColumnIndex("number"));

                if(seenTime != 0) {	// seen by this contact.
                    seenEntries.add(new StatusEntry(number, seenTime, deliveryTime));
                } else if(deliveryTime != 0) {  // seen time is 0. so that is delivered and not seen by this contact.
                    deliveredEntries.add(new StatusEntry(number, 0, deliveryTime));
                }
            } while(c.moveToNext());
        }
        // The cursor is closed even when it had no rows.
        if(c != null) {
            c.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button finishes with the same back animation pair that onBackPressed uses.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    /**
     * An immutable row model; times are epoch milliseconds, and 0 means not yet seen or not yet
     * delivered.
     */
    final class StatusEntry {
        final String number;
        final long seenTime, deliveredTime;

        StatusEntry(String number, long seenTime, long deliveryTime) {
            this.number = number;
            this.seenTime = seenTime;
            this.deliveredTime = deliveryTime;
        }
    }
}
