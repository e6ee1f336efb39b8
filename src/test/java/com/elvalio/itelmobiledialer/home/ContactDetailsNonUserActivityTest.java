/*
 * Opens the card for a number without the app and checks its two offers. The invite button starts
 * the system SMS composer with the invitation text. The paid-call button sends startpaidcall to
 * the service over a local broadcast, which a receiver on the service action collects.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppStart;
import com.az.teleport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The card of a number without the app offers a paid call and an SMS invitation. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsNonUserActivityTest {

    @Test
    public void offersPaidCallAndInvite() {
        AppStart.launch();
        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsNonUserActivity.class)
                .putExtra("KEY_NUMBER", "5550101");
        ContactDetailsNonUserActivity activity = Robolectric.buildActivity(ContactDetailsNonUserActivity.class, start).setup().get();
        // Idling lets work posted during setup run before the number view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5550101", ((TextView) activity.findViewById(R.id.number)).getText().toString());

        activity.findViewById(R.id.invite).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The invite is a SENDTO intent to smsto: followed by the number, with
        // R.string.invitationText under sms_body.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550101", sms.getDataString());
        assertEquals(activity.getString(R.string.invitationText), sms.getStringExtra("sms_body"));

        activity.findViewById(R.id.salamOutCall).performClick();
        // The broadcast reaches the receiver only after the main looper runs; the last intent
        // collected is the paid call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5550101", sent.get(sent.size() - 1).getStringExtra("startpaidcall"));
    }
}
