/*
 * Checks the group chat end to end through a hosted MessageActivity opened with a group id. A
 * group entry written with DataHelper must reach the fragment's adapter and render as a text line.
 * Text typed and sent must go out as a local broadcast on MessageFragment.DIALER_COMMAND_ACTION.
 * The second test reuses MessageFragmentTest's voice playback helper with group entries.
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/** The group chat: a member's message shows as what it is, and a typed text goes out to the group. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentGroupTest {

    @Test
    public void memberMessageShowsAndReplyGoesToTheGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        // Collects every command intent the fragment broadcasts; the receiver is registered before
        // the chat opens so nothing sent during setup is lost.
        final ArrayList<Intent> commands = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter(MessageFragment.DIALER_COMMAND_ACTION));
        // The group_id extra "g-77" selects the group; the entry below carries the same value in
        // number so that it belongs to this chat.
        ActivityController<MessageActivity> host = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("group_id", "g-77")).setup();
        MessageFragmentGroup fragment = (MessageFragmentGroup) host.get().getSupportFragmentManager().findFragmentById(R.id.container);

        // The entry's name is the sending member, lookupKey holds the body and groupId is the
        // message's own id; flags 1 is the value every received entry in these tests uses.
        MessageEntry entry = new MessageEntry();
        entry.name = "994507778899";
        entry.number = "g-77";
        entry.lookupKey = "location:{{40.4093,49.8671}}";
        entry.flags = 1;
        entry.groupId = "gc-1";
        entry.timeStamp = System.currentTimeMillis();
        DataHelper.getInstance(app).insertGroupMessage(entry);
        // The insert reaches the adapter asynchronously, so the main looper is idled up to 200
        // times, about 2 s in all, until a row appears; a timeout is left to the assertion below.
        for (int i = 0; i < 200 && fragment.adapter.getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, fragment.adapter.getItemCount());
        // the member's location shows as a line with its coordinates
        fragment.recyclerView.measure(0, 0);
        // Measuring and laying out at 480x800 makes the RecyclerView create its child views;
        // without it getChildAt(0) has no view to read.
        fragment.recyclerView.layout(0, 0, 480, 800);
        // The expected line is the sender's name, a colon, then "Location" and the two coordinates
        // taken from the body.
        assertEquals("994507778899: Location 40.4093,49.8671",
                ((TextView) fragment.recyclerView.getChildAt(0).findViewById(R.id.messageText)).getText().toString());

        fragment.messageInput.setText("yes");
        fragment.getView().findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageBag bag = null;
        // The last intent that carries the outgoinggroupmessage extra wins, so a repeated send
        // would be judged by its final command.
        for (Intent intent : commands) {
            if (intent.hasExtra("outgoinggroupmessage")) {
                bag = intent.getParcelableExtra("outgoinggroupmessage");
            }
        }
        // In the sent bag, groupName carries the group id and the field named phoneNumber carries
        // the typed text.
        assertEquals("g-77", bag.groupName);
        assertEquals("yes", bag.phoneNumber);
        // The activity is taken through pause, stop and destroy so no fragment or player outlives
        // the test.
        host.pause().stop().destroy();
    }

    /** Playing a member's second voice message ends the first one's progress: its row goes back to 0. */
    @Test
    public void anotherVoiceMessageTakesOverThePlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        ActivityController<MessageActivity> host = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("group_id", "g-78")).setup();
        MessageFragmentGroup fragment = (MessageFragmentGroup) host.get().getSupportFragmentManager().findFragmentById(R.id.container);
        for (String clip : new String[]{"/sdcard/group-first.m4a", "/sdcard/group-second.m4a"}) {
            // Robolectric's media player can only prepare a registered source; each clip gets a
            // 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
            MessageEntry voice = new MessageEntry();
            voice.name = "994507778899";
            voice.number = "g-78";
            // The body embeds the clip path in the file-message format, so the row is shown as a
            // playable clip.
            voice.lookupKey = "senderSendFILESender:{{{" + clip + ":::::}}}";
            voice.groupName = clip;
            voice.flags = 1;
            voice.groupId = "gv-" + clip;
            voice.timeStamp = System.currentTimeMillis();
            DataHelper.getInstance(app).insertGroupMessage(voice);
        }
        // Both voice rows must be in the adapter before the helper clicks the first and second
        // child.
        for (int i = 0; i < 200 && fragment.adapter.getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, MessageFragmentTest.firstRowProgressAfterPlayingBoth(fragment.recyclerView));
        host.pause().stop().destroy();
    }
}
