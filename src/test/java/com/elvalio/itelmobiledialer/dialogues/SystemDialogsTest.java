/*
 * Starts each dialog-style activity through Robolectric with its intent extras, then checks what
 * it shows and what its buttons send or close. A receiver on the local broadcast action plays the
 * service's part by collecting every command intent into serviceCommands. LocalBroadcastManager
 * delivers sendBroadcast later on the main looper, so each check of serviceCommands follows
 * ShadowLooper.idleMainLooper(). The screens covered are the plain alert, the notice built from
 * JSON extra data, the call-or-invite choice with its SMS charge warning, and the offline-user
 * prompt with its per-minute rate.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Each dialog screen shows the text it is given, and its buttons do what the screen says. */
@RunWith(RobolectricTestRunner.class)
public class SystemDialogsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver registered in listenLikeTheService. It starts empty in every
     * test because each test runs on a new instance.
     */
    private final List<Intent> serviceCommands = new ArrayList<>();

    @Before
    public void listenLikeTheService() {
        // Registered before each test body on the application context, so commands sent during an
        // activity's setup() are collected too.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                serviceCommands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @Test
    public void alertShowsTheMessageAndOkEndsTheScreen() {
        AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class,
                new Intent(context, AlertDialogActivity.class).putExtra("message", "Balance too low")).setup().get();
        // The alert is a platform AlertDialog, found through the shadow's record of the latest one
        // shown.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Balance too low", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets work queued by the click run before the finishing state is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticeTitlesItselfAndLinksTheLastLinkWordToTheUrl() {
        Intent intent = new Intent(context, CustomDialogActivity.class).putExtra("message", "Version 2 is out")
                .putExtra("additionalData", "{\"title\":\"Update\",\"launchURL\":\"https://example.org/get\"}");
        CustomDialogActivity activity = Robolectric.buildActivity(CustomDialogActivity.class, intent).setup().get();
        assertEquals("Update", ((TextView) activity.findViewById(R.id.dialog_title)).getText().toString());
        TextView content = activity.findViewById(R.id.dialog_content);
        // A fixed sentence is added after the message, and the whole text is expected to hold
        // exactly one URLSpan, carrying launchURL.
        assertEquals("Version 2 is out. Please visit this link.", content.getText().toString());
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.org/get", links[0].getURL());
        activity.findViewById(R.id.ok_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticeWithBrokenDataSaysSo() {
        Intent intent = new Intent(context, CustomDialogActivity.class).putExtra("message", "Hi")
                .putExtra("additionalData", "{not json");
        CustomDialogActivity activity = Robolectric.buildActivity(CustomDialogActivity.class, intent).setup().get();
        assertEquals("JSON Error", ((TextView) activity.findViewById(R.id.dialog_content)).getText().toString());
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callOrInviteCallsAppOut() {
        CallOrInviteDialog activity = Robolectric.buildActivity(CallOrInviteDialog.class,
                new Intent(context, CallOrInviteDialog.class).putExtra("number", "+15550100")).setup().get();
        assertEquals(context.getString(R.string.message_call_or_invite_dialog),
                ((TextView) activity.findViewById(R.id.confirmation_message)).getText().toString());
        activity.findViewById(R.id.buttonOK).performClick();
        // The click sends its command through LocalBroadcastManager, so the main looper must idle
        // before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, serviceCommands.size());
        // The paid-call command carries the number unchanged under the startpaidcall extra.
        assertEquals("+15550100", serviceCommands.get(0).getStringExtra("startpaidcall"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callOrInviteSendsTheSmsInviteOnlyAfterTheChargeWarning() {
        CallOrInviteDialog activity = Robolectric.buildActivity(CallOrInviteDialog.class,
                new Intent(context, CallOrInviteDialog.class).putExtra("number", "+15550100")).setup().get();
        // Cancel asks for the SMS invite. It first opens a second dialog with the charge warning,
        // found here as the latest dialog shown.
        activity.findViewById(R.id.buttonCancel).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.message_sms_charge_alert),
                ((TextView) warning.findViewById(R.id.confirmation_message)).getText().toString());
        // Nothing is sent until the warning is accepted.
        assertTrue(serviceCommands.isEmpty());
        ((Button) warning.findViewById(R.id.buttonOK)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, serviceCommands.size());
        Intent sms = serviceCommands.get(0);
        assertTrue(sms.hasExtra("sendsms"));
        // The invite names its recipients as a one-element string array under to1, and its text,
        // R.string.sms_body, is under compose.
        assertArrayEquals(new String[] {"+15550100"}, sms.getStringArrayExtra("to1"));
        assertEquals(context.getString(R.string.sms_body), sms.getStringExtra("compose"));
        AlertDialog sent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(sent);
        // After sending, a confirmation AlertDialog appears, and the screen stays open until that
        // dialog's neutral button is pressed.
        assertFalse(activity.isFinishing());
        sent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callOrInviteWithoutNumberCloses() {
        CallOrInviteDialog activity = Robolectric.buildActivity(CallOrInviteDialog.class,
                new Intent(context, CallOrInviteDialog.class)).setup().get();
        // With no number extra, the screen finishes during setup(), before any button can be used.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlinePromptShowsTheRateInCentsAndOkCallsAppOut() {
        UserOfflineDialog activity = Robolectric.buildActivity(UserOfflineDialog.class, new Intent(context, UserOfflineDialog.class)
                .putExtra("number", "+15550100").putExtra("rate", "0.035")).setup().get();
        // A rate of 0.035 times 100 is 3.5, shown with two decimals as 3.50 beside the
        // cents-per-minute label.
        assertEquals("3.50", ((TextView) activity.findViewById(R.id.rate)).getText().toString());
        assertEquals(context.getString(R.string.cents_per_min_dash),
                ((TextView) activity.findViewById(R.id.cents_per_min)).getText().toString());
        activity.findViewById(R.id.buttonOK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("+15550100", serviceCommands.get(0).getStringExtra("startpaidcall"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlinePromptClosesWhenAnotherCallStarts() {
        UserOfflineDialog activity = Robolectric.buildActivity(UserOfflineDialog.class, new Intent(context, UserOfflineDialog.class)
                .putExtra("number", "+15550100").putExtra("rate", "1.2")).setup().get();
        assertEquals(context.getString(R.string.dollar_per_min_dash),
                ((TextView) activity.findViewById(R.id.cents_per_min)).getText().toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startvideocall", "+15550199"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
