/*
 * Drives the one-to-one chat through a real MessageActivity opened on a fixed number. Entries go
 * in through DataHelper, and the adapter shows them after the main looper runs. Every command the
 * fragment sends is caught on MessageFragment.DIALER_COMMAND_ACTION and searched by extra key. The
 * tests cover seen reports, voice playback handover, location requests, deleting, forwarding and
 * contact sharing. They also cover opening chat info's screens and the chat background. openChat
 * and closeChat bracket every test, and the message store is emptied first because it is static.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * The one-to-one chat: showing an incoming message, deleting a selected one and forwarding one,
 * sharing contacts, chat info and its background.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    /**
     * The peer's number: the chat opens on it and receive stores every entry under it.
     */
    private static final String NUMBER = "994501112233";
    private Application app;
    /**
     * Every broadcast command in arrival order, filled by the receiver registered in openChat and
     * searched by command and uploads.
     */
    private final ArrayList<Intent> commands = new ArrayList<>();
    private MessageFragment fragment;
    /**
     * Kept so closeChat can finish the activity's lifecycle and tests can read activities it
     * started.
     */
    private org.robolectric.android.controller.ActivityController<MessageActivity> host;

    @Before
    public void openChat() {
        // Launch preparation runs before the store is emptied and before the activity is built,
        // which uses both.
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
        // setup() runs the activity through create, start and resume, so the fragment is attached
        // when it is looked up by R.id.container.
        host = Robolectric.buildActivity(MessageActivity.class, open).setup();
        fragment = (MessageFragment) host.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The adapter is created after setup returns, so the tests wait for it before touching the
        // list.
        waitFor(() -> fragment.adapter != null);
    }

    @After
    public void closeChat() {
        host.pause().stop().destroy();
    }

    /** Runs the main looper (loader results, broadcasts) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of idling plus 10 ms sleeps, about 2 s; an interrupt ends the wait
        // early and a timeout does not fail, so the caller's assertion reports it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One more idle after the loop runs whatever the last check or the condition itself
        // queued, even when it already held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first command with the given extra key, or null when none has arrived yet.
     */
    private Intent command(String key) {
        for (Intent intent : commands) {
            if (intent.hasExtra(key)) {
                return intent;
            }
        }
        return null;
    }

    private void receive(String callerId, String text) {
        DataHelper.getInstance(app).insertMessage(entry(NUMBER, callerId, text));
    }

    /**
     * lookupKey becomes the stored text: the delete test reads it back from the content column.
     * groupId is the message id that the seen command reports as callID.
     */
    private static MessageEntry entry(String number, String callerId, String text) {
        MessageEntry entry = new MessageEntry();
        entry.name = number;
        entry.lookupKey = text;
        entry.flags = 1;
        entry.groupId = callerId;
        entry.timeStamp = System.currentTimeMillis();
        return entry;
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
        // The seen report is broadcast after the row is shown, so it is awaited separately.
        waitFor(() -> command("seen") != null);
        // The callID equals the groupId "c-1" given to the received entry.
        assertEquals("c-1", command("seen").getStringExtra("callID"));
    }

    /** Playing a second voice message ends the first one's progress: its row goes back to play at 0. */
    @Test
    public void anotherVoiceMessageTakesOverThePlayback() throws Exception {
        for (String clip : new String[]{"/sdcard/first.m4a", "/sdcard/second.m4a"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Each clip gets its own id, "v-" plus its path, so the two entries stay separate
            // rows.
            MessageEntry voice = entry(NUMBER, "v-" + clip, "senderSendFILESender:{{{" + clip + ":::::}}}");
            voice.groupName = clip;
            DataHelper.getInstance(app).insertMessage(voice);
        }
        waitFor(() -> fragment.adapter.getItemCount() == 2);
        assertEquals(0, firstRowProgressAfterPlayingBoth(fragment.recyclerView));
    }

    /** Plays the list's first voice row, then its second for five seconds; the first row's seek bar. */
    static int firstRowProgressAfterPlayingBoth(RecyclerView list) throws InterruptedException {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        first.findViewById(R.id.playButton).performClick();
        // The short real sleep lets the first clip start before the second one is played.
        Thread.sleep(300);
        list.getChildAt(1).findViewById(R.id.playButton).performClick();
        // Five rounds each advance the main looper clock by 1000 ms, with real sleeps between, so
        // about five seconds of the second clip play.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            Thread.sleep(250);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The second clip's progress must be above zero; otherwise a first-row reading of 0 would
        // not show a handover.
        assertTrue(((SeekBar) list.getChildAt(1).findViewById(R.id.audioSeekBar)).getProgress() > 0);
        return ((SeekBar) first.findViewById(R.id.audioSeekBar)).getProgress();
    }

    /** A received location request shows as a line and, tapped, still asks to share the location. */
    @Test
    public void locationRequestShowsALineAndAsksToShare() {
        receive("c-9", "askLocation:{{{5551002}}}");
        waitFor(() -> fragment.adapter.getItemCount() == 1);
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        TextView text = fragment.recyclerView.getChildAt(0).findViewById(R.id.messageText);
        assertEquals(app.getString(R.string.youHaveReceivedLocationRequest), text.getText().toString());

        fragment.recyclerView.getChildAt(0).performClick();
        // Clicking the row opens a dialog whose message text is the share question.
        TextView question = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.shareLocationQuestion), question.getText().toString());
    }

    @Test
    public void selectedMessageIsDeletedForMe() {
        receive("c-2", "delete me");
        receive("c-3", "keep me");
        waitFor(() -> fragment.adapter.getItemCount() == 2);
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        // A long click enters selection mode with the first row, "delete me", selected.
        fragment.recyclerView.getChildAt(0).performLongClick();
        assertTrue(fragment.selectionMode);

        fragment.getView().findViewById(R.id.actionDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // a received message can only be deleted for me: one choice
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        // Position 0 is the only choice, deleting for me; the list then drops to one row and
        // selection mode ends.
        dialog.getListView().performItemClick(null, 0, 0);
        waitFor(() -> fragment.adapter.getItemCount() == 1);

        assertEquals(1, fragment.adapter.getItemCount());
        assertFalse(fragment.selectionMode);
        // The store is checked as well as the list: the one row left for NUMBER holds "keep me".
        Cursor left = DataHelper.getInstance(app).getConversationMessages(NUMBER);
        left.moveToFirst();
        assertEquals("keep me", left.getString(left.getColumnIndex("content")));
        left.close();
    }

    /**
     * Every bag sent with the fileupload extra, in broadcast order.
     */
    private ArrayList<MessageBag> uploads() {
        ArrayList<MessageBag> uploads = new ArrayList<>();
        for (Intent intent : commands) {
            if (intent.hasExtra("fileupload")) {
                uploads.add(intent.getParcelableExtra("fileupload"));
            }
        }
        return uploads;
    }

    /** Attach → Contact: two contacts of the phone book go to this chat as vCard files. */
    @Test
    public void twoContactsAreSharedAsVCards() throws Exception {
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"5550101", "Alice Reed", "lk1", "1", 0, null});
        phone.addRow(new Object[]{"5550102", "Bob Stone", "lk2", "2", 0, null});
        DataHelper.getInstance(app).syncContacts(phone);
        // Storage read permission is granted before the attach steps run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fragment.getView().findViewById(R.id.attachButton).performClick();
        fragment.getView().findViewById(R.id.attachContact).performClick();
        // The attach step starts the share screen for a result; the screen is built from that
        // recorded intent.
        ShareMultipleContactInChatActivity share = Robolectric.buildActivity(ShareMultipleContactInChatActivity.class,
                shadowOf(host.get()).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = share.getSupportFragmentManager()
                .findFragmentByTag(ContactSelectionFragment.getFragmentTag()).getView().findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Clicking both rows selects both contacts before sharing.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        share.findViewById(R.id.ivShareContact).performClick();
        // One upload per selected contact is expected, each addressed to this chat's number.
        waitFor(() -> uploads().size() == 2);

        assertEquals(2, uploads().size());
        assertEquals(NUMBER, uploads().get(0).senderName);
        assertEquals(NUMBER, uploads().get(1).senderName);
        // The upload's messageText is a path to a vCard file; the test expects upload order to
        // follow the rows, so the second file holds the second contact.
        VCard card = Ezvcard.parse(new File(uploads().get(1).messageText).toPath()).first();
        assertEquals("Bob Stone", card.getFormattedName().getValue());
        assertTrue(card.getTelephoneNumbers().get(0).getText().endsWith("5550102"));
    }

    /** Chat info, from the chat's title, as the chat's options list opens it. */
    private ChatInfoDetailsActivity openChatInfo() {
        // A click on the title opens an options list, and item 2 starts chat info.
        fragment.getView().findViewById(R.id.chatTitle).performClick();
        android.app.AlertDialog options = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        options.getListView().performItemClick(null, 2, 2);
        // The host is paused and stopped as when another screen covers it; callers bring it back
        // with restart().resume() before closeChat destroys it.
        host.pause().stop();
        return Robolectric.buildActivity(ChatInfoDetailsActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup().get();
    }

    /** Chat info's media, background and custom-notification rows open their screens. */
    @Test
    public void chatInfoRowsOpenTheirScreens() {
        // A signed-in user name is set before chat info opens.
        UserSession.setUsername("15550001");
        MessageEntry picture = new MessageEntry();
        picture.name = NUMBER;
        // A single received picture entry is the media chat info is expected to count as 1.
        picture.lookupKey = "senderSendFILESender:{{{/sdcard/DCIM/sea.jpg}}}";
        picture.flags = 1;
        picture.category = 200;
        picture.groupId = "c-4";
        picture.timeStamp = System.currentTimeMillis();
        DataHelper.getInstance(app).insertMessage(picture);
        // the phone's tones, which the notification screen names
        for (String tone : new String[]{AppSettings.getDefaultNotificationToneUri(), RingtoneDefaults.getDefaultRingtoneUri()}) {
            // Each tone URI is registered with the media player shadow so it can be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo());
        }
        ChatInfoDetailsActivity info = openChatInfo();
        assertEquals("1", ((TextView) info.findViewById(R.id.tv_media_size)).getText().toString());

        // Rows and expected screens pair by index: media, background and custom notifications.
        int[] rows = {R.id.mediaCount, R.id.backgroundImageLayout, R.id.customLabel};
        List<Class<? extends Activity>> screens = Arrays.asList(MediaDetailsActivity.class,
                ChatBackgroundSelectionActivity.class, BuddyNotificationsSettingsActivity.class);
        for (int i = 0; i < rows.length; i++) {
            info.findViewById(rows[i]).performClick();
            Intent next = shadowOf(info).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            // Each started screen is built from its intent and must not finish straight away.
            assertFalse(Robolectric.buildActivity(screens.get(i), next).setup().get().isFinishing());
        }
        // The chat is resumed so the @After teardown runs on a started activity.
        host.restart().resume();
    }

    /** A colour picked through chat info's background row shows behind this chat's messages. */
    @Test
    public void chosenBackgroundShows() {
        UserSession.setUsername("15550001");
        ChatInfoDetailsActivity info = openChatInfo();
        info.findViewById(R.id.backgroundImageLayout).performClick();
        ChatBackgroundSelectionActivity pick = Robolectric.buildActivity(ChatBackgroundSelectionActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ListView choices = pick.findViewById(R.id.backgroundList);
        // Picking the item at position 3 must close the picker; the test expects that choice to be
        // the colour checked below.
        choices.performItemClick(null, 3, 3);
        assertTrue(pick.isFinishing());
        // The chat is resumed after the picker closes so it applies the chosen background.
        host.restart().resume();

        assertEquals(Color.parseColor("#DCF8C6"), ((ColorDrawable) fragment.recyclerView.getBackground()).getColor());
    }

    @Test
    public void aSelectedMessageIsForwardedToAChatOfTheList() {
        receive("c-4", "pass it on");
        // A message in another chat stays out of this chat's adapter, so it still shows one row,
        // but adds a second chat to forward to.
        DataHelper.getInstance(app).insertMessage(entry("994501119999", "c-5", "another chat"));
        waitFor(() -> fragment.adapter.getItemCount() == 1);
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        fragment.recyclerView.getChildAt(0).performLongClick();
        fragment.getView().findViewById(R.id.actionForward).performClick();

        // Forwarding starts a new activity; it is built from the recorded intent.
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, started).setup().get();
        ListView chats = forward.findViewById(R.id.forwardList);
        // The forward list shows both chats that have messages.
        assertEquals(2, chats.getAdapter().getCount());
    }
}
