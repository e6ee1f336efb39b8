package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The one-to-one chat: showing an incoming message and deleting a selected one. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    private static final String NUMBER = "994501112233";
    private Application app;
    private final ArrayList<Intent> commands = new ArrayList<>();
    private MessageFragment fragment;
    private org.robolectric.android.controller.ActivityController<MessageActivity> host;

    @Before
    public void openChat() {
        app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        // the stores are static and outlive a test: each chat starts empty
        com.elvalio.itelmobiledialer.xdatabase.MessageDb.MessageDeleter.deleteAllMessages();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter(MessageFragment.DIALER_COMMAND_ACTION));
        // the chat opens the way the dashboard's chat list and the notifications open it
        Intent open = new Intent(app, MessageActivity.class)
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", NUMBER);
        host = Robolectric.buildActivity(MessageActivity.class, open).setup();
        fragment = (MessageFragment) host.get().getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> fragment.adapter != null);
    }

    @After
    public void closeChat() {
        host.pause().stop().destroy();
    }

    /** Runs the main looper (loader results, broadcasts) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent command(String key) {
        for (Intent intent : commands) {
            if (intent.hasExtra(key)) {
                return intent;
            }
        }
        return null;
    }

    private void receive(String callerId, String text) {
        MessageEntry entry = new MessageEntry();
        entry.name = NUMBER;
        entry.lookupKey = text;
        entry.flags = 1;
        entry.groupId = callerId;
        entry.timeStamp = System.currentTimeMillis();
        DataHelper.getInstance(app).insertMessage(entry);
    }

    @Test
    public void storedIncomingMessageShowsAndIsReportedSeen() {
        receive("c-1", "are you there?");
        waitFor(() -> fragment.adapter.getItemCount() == 1);

        assertEquals(1, fragment.adapter.getItemCount());
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        TextView text = fragment.recyclerView.getChildAt(0).findViewById(R.id.messageText);
        assertEquals("are you there?", text.getText().toString());
        waitFor(() -> command("seen") != null);
        assertEquals("c-1", command("seen").getStringExtra("callID"));
    }

    @Test
    public void selectedMessageIsDeletedForMe() {
        receive("c-2", "delete me");
        receive("c-3", "keep me");
        waitFor(() -> fragment.adapter.getItemCount() == 2);
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        fragment.recyclerView.getChildAt(0).performLongClick();
        assertTrue(fragment.selectionMode);

        fragment.getView().findViewById(R.id.actionDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // a received message can only be deleted for me: one choice
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        waitFor(() -> fragment.adapter.getItemCount() == 1);

        assertEquals(1, fragment.adapter.getItemCount());
        assertFalse(fragment.selectionMode);
        Cursor left = DataHelper.getInstance(app).getConversationMessages(NUMBER);
        left.moveToFirst();
        assertEquals("keep me", left.getString(left.getColumnIndex("content")));
        left.close();
    }
}
