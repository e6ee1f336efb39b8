/*
 * Clears all messages, stores one for 994503334455, hosts ChatListFragment in a bare activity and
 * waits for one conversation row. It taps that row and checks that the started intent targets
 * MessageActivity and carries the number. A receiver on MessageFragment.DIALER_COMMAND_ACTION then
 * keeps any "outgoingmessage" bags. The captured intent is opened as a real MessageActivity, text
 * is typed and the send button is tapped. The test checks the bag, the cleared input and the empty
 * draft, and idleUntil is the polling that both waits share.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** From the dashboard's chats tab a conversation opens, and a message typed there is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /**
     * Runs at most 200 rounds of idling the main looper and sleeping 10 ms, so about 2 s; it
     * returns quietly on timeout and leaves the failure to the caller's assertions.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void chatOpensFromTheListAndSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        // Messages left by earlier tests would add conversation rows beyond the single one awaited
        // below.
        MessageDb.MessageDeleter.deleteAllMessages();
        MessageEntry earlier = new MessageEntry();
        earlier.name = "994503334455";
        earlier.lookupKey = "call me later";
        earlier.flags = 1;
        earlier.groupId = "l-1";
        earlier.timeStamp = System.currentTimeMillis();
        // One message makes the chat list show exactly one conversation, for 994503334455.
        DataHelper.getInstance(app).insertMessage(earlier);

        AppCompatActivity dashboard = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChatListFragment chats = new ChatListFragment();
        dashboard.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chats).commitNow();
        // The fragment's adapter and list fields are read directly.
        idleUntil(() -> chats.adapter.getItemCount() == 1);
        chats.list.measure(0, 0);
        // Laying the list out creates its child views; getChildAt(0) would be null otherwise.
        chats.list.layout(0, 0, 480, 800);
        chats.list.getChildAt(0).performClick();
        // Robolectric records the started intent instead of launching the screen, so the test
        // builds MessageActivity from that intent itself.
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("994503334455", open.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber"));

        final ArrayList<MessageBag> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that carry an "outgoingmessage" extra are kept.
                if (intent.hasExtra("outgoingmessage")) {
                    sent.add(intent.getParcelableExtra("outgoingmessage"));
                }
            }
        }, new IntentFilter(MessageFragment.DIALER_COMMAND_ACTION));
        org.robolectric.android.controller.ActivityController<MessageActivity> chatScreen =
                Robolectric.buildActivity(MessageActivity.class, open).setup();
        MessageActivity chat = chatScreen.get();
        // The chat screen places MessageFragment in R.id.container.
        MessageFragment fragment = (MessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.messageInput.setText("on my way");
        fragment.getView().findViewById(R.id.sendButton).performClick();
        idleUntil(() -> !sent.isEmpty());
        // The bag's phoneNumber field carries the typed text and senderName carries the chat's
        // number, as these assertions fix.
        assertEquals("on my way", sent.get(0).phoneNumber);
        assertEquals("994503334455", sent.get(0).senderName);
        assertEquals("", fragment.messageInput.getText().toString());
        // After a send, the stored draft for the number is an empty string.
        assertEquals("", DraftStore.getDraft("994503334455"));
        // The screen is torn down in lifecycle order so it does not stay open for later tests in
        // the same process.
        chatScreen.pause().stop().destroy();
    }
}
