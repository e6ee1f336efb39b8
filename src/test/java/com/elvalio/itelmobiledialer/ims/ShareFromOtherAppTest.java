/*
 * Checks the path from another app's share intent to a sent chat command. The helper stores one
 * earlier message so the share screen lists a recent chat. It then starts
 * ShareDataFromExternalAppActivity with the share intent, picks that chat and confirms. It returns
 * the bag broadcast under the expected key on MessageFragment.DIALER_COMMAND_ACTION. Plain text
 * goes as an outgoing message; a file stream goes as a file upload, and each test checks the bag's
 * fields.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Text or a file shared from another app goes to the picked recent chat, which then opens. */
@RunWith(RobolectricTestRunner.class)
public class ShareFromOtherAppTest {

    /**
     * A real file is needed for the stream share; the rule removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sharedTextIsSentToThePickedChat() throws Exception {
        MessageBag bag = shareToTheRecentChat(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "a link worth reading"), "outgoingmessage");
        // The shared text travels in the bag's field named phoneNumber; senderName holds the
        // recipient in the form NumberFormatter.normalize gives it.
        assertEquals("a link worth reading", bag.phoneNumber);
        assertEquals(NumberFormatter.normalize("994502223344"), bag.senderName);
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Started activities are skipped until one targets MessageActivity; opened ends null if
        // none does, failing the check below.
        while (opened != null && !MessageActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(opened);
    }

    @Test
    public void aSharedTextFileIsSentAsAFile() throws Exception {
        File notes = tmp.newFile("notes.txt");
        MessageBag bag = shareToTheRecentChat(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)), "fileupload");
        // The uploaded path is the shared file's own path.
        assertEquals(notes.getPath(), bag.messageText);
    }

    /** Shares into the share screen, as another app does, picks the recent chat and confirms; the command sent. */
    private static MessageBag shareToTheRecentChat(Intent share, String command) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        // This earlier message is what gives the share screen a recent chat to pick.
        MessageEntry earlier = new MessageEntry();
        earlier.name = "994502223344";
        earlier.lookupKey = "see you";
        earlier.flags = 1;
        earlier.groupId = "s-1";
        earlier.timeStamp = System.currentTimeMillis();
        DataHelper.getInstance(app).insertMessage(earlier);
        final ArrayList<Intent> commands = new ArrayList<>();
        // The receiver is registered before the share screen starts so no command it sends is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter(MessageFragment.DIALER_COMMAND_ACTION));

        // the share screen is the task's only screen, as when another app starts it
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.topActivity = new android.content.ComponentName(app, ShareDataFromExternalAppActivity.class);
        // The activity manager's shadow now reports that single task.
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        // The share intent keeps its action, type and extras and is only pointed at the share
        // screen.
        share.setClass(app, ShareDataFromExternalAppActivity.class);
        ShareDataFromExternalAppActivity activity =
                Robolectric.buildActivity(ShareDataFromExternalAppActivity.class, share).setup().get();
        RecyclerView recent = activity.findViewById(R.id.recent_chat_list);
        // The recent chat list loads asynchronously; the loop waits, up to about 2 s, for an
        // adapter with at least one row.
        for (int i = 0; i < 200 && (recent.getAdapter() == null || recent.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        recent.measure(0, 0);
        recent.layout(0, 0, 480, 800);
        // Clicking the first row's parent view picks the chat and opens a confirm dialog; its
        // positive button sends.
        recent.getChildAt(0).findViewById(R.id.parent).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MessageBag bag = null;
        // The last command carrying the expected key is returned; assertNotNull fails the test if
        // none arrived.
        for (Intent intent : commands) {
            if (intent.hasExtra(command)) {
                bag = intent.getParcelableExtra(command);
            }
        }
        assertNotNull(bag);
        return bag;
    }
}
