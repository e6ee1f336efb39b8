/*
 * Opens the contact card of an app user for one number and checks what its buttons broadcast,
 * store or start. A fresh database and DataHelper are set up before each test. The first test
 * collects both the service action and CONTACT_BLOCK_ACTION in order, then uses the mute dialog
 * the card opens. The second stores a message for the number and follows the spam report through
 * its confirmation dialog.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * An app user's card: chat goes to the service, Block asks the switch, mute stores its end; a spam
 * report blocks the number, wipes its chat and returns to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    @Before
    public void openDatabase() {
        // The static handles are cleared before launch so each test gets its own database rather
        // than one opened earlier in the process.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        // The helper is created here with the application context, so later code can use the
        // no-argument getInstance().
        DataHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void chatBlockAndMute() {
        final List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
        // One receiver takes both actions, so chat and block intents land in a single list in the
        // order they were sent.
        filter.addAction("CONTACT_BLOCK_ACTION");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra("KEY_NUMBER", "5550101");
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.chatIcon).performClick();
        activity.findViewById(R.id.blockContact).performClick();
        // Local broadcasts arrive only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The chat intent is second to last and the block intent is last. These indexes depend on
        // the order of the two clicks above.
        assertEquals("5550101", sent.get(sent.size() - 2).getStringExtra("startims"));
        assertEquals("5550101", sent.get(sent.size() - 1).getStringExtra("BLOCK_CONTACT_NUMBER_EXTRA"));
        // The click only sends the block request, and the label is expected to stay unchanged.
        assertEquals(activity.getString(R.string.block_this_contact), ((TextView) activity.findViewById(R.id.blockContact)).getText().toString());

        activity.findViewById(R.id.switchButton).performClick();
        android.app.Dialog mute = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Eight hours stores an end time in PrefsStore under the number followed by
        // RING_MUTE_STATUS, here 5550101RING_MUTE_STATUS. That end time must lie in the future.
        mute.findViewById(R.id.muteEightHours).performClick();
        assertTrue(PrefsStore.getLong("5550101RING_MUTE_STATUS") > System.currentTimeMillis());
    }

    @Test
    public void spamReportBlocksAndWipesTheChat() {
        MessageEntry message = new MessageEntry();
        message.name = "5550101";
        message.lookupKey = "buy now";
        message.groupId = "s-1";
        message.timeStamp = System.currentTimeMillis();
        // One stored message for the number gives the wipe something to remove. Afterwards, its
        // last message date is expected to be 0.
        DataHelper.getInstance().insertMessage(message);
        final List<Intent> blocks = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                blocks.add(intent);
            }
        }, new IntentFilter("CONTACT_BLOCK_ACTION"));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class).putExtra("KEY_NUMBER", "5550101");
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, start).setup().get();

        activity.findViewById(R.id.spamReport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, blocks.size());
        assertEquals(0, MessageDb.MessageQuery.getLastMessageDate("5550101"));
        // The confirmed report also starts DashboardActivity, which the shadow records rather than
        // launches.
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
