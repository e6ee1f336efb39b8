/*
 * Shows when a single message was delivered and when it was seen, using the call id passed in the
 * launching intent. onCreate checks the id, sets up the toolbar, fills the two time views through
 * updateTimes, registers a local broadcast receiver that calls updateTimes again on status
 * updates, and adds a bubble fragment for the same call id. Times come first from the message
 * status store, and the seen time falls back to the messages table. onDestroy unregisters the
 * receiver that onCreate registered.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDb;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageStatusDetailsActivity extends BaseActivity {

    /**
     * Taken from the KEY_CALL_ID extra; it is the key for both status queries and for the bubble
     * fragment.
     */
    String callId;

    TextView seenTimeView, deliveredTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_status_detailsactivity_layout);

        // finish() is called when the KEY_CALL_ID extra is absent or is null or empty.
        if (!getIntent().hasExtra("KEY_CALL_ID")) {
            finish();
        } else {
            callId = getIntent().getStringExtra("KEY_CALL_ID");
            if(TextUtils.isEmpty(callId)) {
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

        seenTimeView = (TextView) findViewById(R.id.tvSeenTime);
        deliveredTimeView = (TextView) findViewById(R.id.tvDeliveredTime);
        updateTimes();

        // Every intent with this action reaches the receiver, but only those carrying the
        // SEEN_DELIVERED_STATUS_UPDATED extra cause a refresh.
        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.xdatabase");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, filter);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.messageBubbleHolder, MessageBubbleFragment.newInstance(callId)).commit();
    }


    /**
     * Registered in onCreate and unregistered in onDestroy, so refreshes happen only during that
     * span.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED")) {
                updateTimes();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
    }

    /**
     * Both times start at 0, which formatTime shows as pending; only the first status row is read.
     */
    private void updateTimes() {

        long seenTime = 0;
        long deliveredTime = 0;

        Cursor c = MessageStatusDb.MessageStatusReader.getMessageStatusCursor(callId);
        if(c != null && c.moveToFirst()) {
            seenTime = c.getLong(c.getColumnIndex("seen_time"));
            deliveredTime = c.getLong(c.getColumnIndex("delivery_time"));
        }
        // The cursor is closed whether or not it had a row.
        if (c != null) {
            c.close();
        }
        // a one-to-one message's seen report is kept on its own row (status 3210 and seentime)
        if (seenTime == 0) {
            // If no matching row exists, seenTime stays 0; if several rows match, the first one
            // returned is used.
            Cursor row = DataHelper.getInstance(this).readableDatabase.rawQuery(
                    "select seentime from messages where callerid = ? and deliverystatus = 3210", new String[]{callId});
            seenTime = row.moveToFirst() ? row.getLong(0) : 0;
            row.close();
        }

        String seenTimeString = formatTime(seenTime);
        String deliveredTimeString = formatTime(deliveredTime);

        seenTimeView.setText(seenTimeString);
        deliveredTimeView.setText(deliveredTimeString);
    }

    /**
     * Zero means not yet happened and yields the pending string; otherwise the value is taken as
     * epoch milliseconds and formatted with English month abbreviations and a 24-hour clock.
     */
    private static String formatTime(long time) {
        if(time == 0) {
            return AppContext.context.getString(R.string.pending);
        } else {
            SimpleDateFormat f = new SimpleDateFormat("MMM dd, HH:mm", Locale.ENGLISH);
            return f.format(time);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up button closes the screen; returning false for any other item leaves it
        // unhandled here.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }
}
