package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A picture picked from the open chat and confirmed is stored in the chat and handed over for upload. */
@RunWith(RobolectricTestRunner.class)
public class MediaSendTest {

    @Test
    public void confirmedPictureIsStoredAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        MessageDb.MessageDeleter.deleteAllMessages();
        File picture = new File(app.getCacheDir(), "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00});
        }
        final ArrayList<MessageBag> uploads = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra("fileupload")) {
                    uploads.add(intent.getParcelableExtra("fileupload"));
                }
            }
        }, new IntentFilter(MessageFragment.DIALER_COMMAND_ACTION));
        org.robolectric.android.controller.ActivityController<MessageActivity> chat = Robolectric.buildActivity(
                MessageActivity.class, new Intent(app, MessageActivity.class)
                        .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "994501112233")).setup();

        // the gallery hands the picked file to the confirmation screen
        Intent confirm = new Intent(app, MediaSendConfirmationActivity.class)
                .putExtra("filepath", picture.getAbsolutePath())
                .putExtra("username", "994501112233");
        MediaSendConfirmationActivity activity =
                Robolectric.buildActivity(MediaSendConfirmationActivity.class, confirm).setup().get();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("at the sea");
        activity.findViewById(R.id.imageButton).performClick();
        for (int i = 0; i < 100 && uploads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, uploads.size());
        assertEquals(picture.getAbsolutePath(), uploads.get(0).messageText);
        assertEquals("994501112233", uploads.get(0).senderName);
        Cursor rows = DataHelper.getInstance(app).getConversationMessages("994501112233");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(picture.getAbsolutePath(), rows.getString(rows.getColumnIndex("filepath")));
        assertEquals(uploads.get(0).callId, rows.getString(rows.getColumnIndex("callerid")));
        rows.close();
        chat.pause().stop().destroy();
    }
}
