package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A picked picture confirmed on the send screen goes to the open chat with its caption. */
@RunWith(RobolectricTestRunner.class)
public class MediaSendTest {

    @Test
    public void confirmedPictureIsHandedToTheChat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00});
        }
        final ArrayList<Intent> chatIntents = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                chatIntents.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

        Intent start = new Intent(context, MediaSendConfirmationActivity.class)
                .putExtra("filepath", picture.getAbsolutePath())
                .putExtra("username", "994501112233");
        ActivityController<MediaSendConfirmationActivity> controller =
                Robolectric.buildActivity(MediaSendConfirmationActivity.class, start).setup();
        MediaSendConfirmationActivity activity = controller.get();
        ((android.widget.EditText) activity.findViewById(R.id.edit_text)).setText("at the sea");
        activity.findViewById(R.id.imageButton).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, chatIntents.size());
        assertArrayEquals(new String[]{picture.getAbsolutePath()}, chatIntents.get(0).getStringArrayExtra("resultFilePath"));
        assertArrayEquals(new String[]{"at the sea"}, chatIntents.get(0).getStringArrayExtra("caption"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }
}
