/*
 * Drives four in-screen dialogs inside one plain activity and checks their texts and button
 * outcomes through view lookups and clicks. The error dialog comes from DialogProvider's builder,
 * whose public fields are set before build(). ConfirmDialog and MessageDialog get their fields and
 * buttons before show(), and their views are looked up only after showing. Button outcomes are
 * read from counters, the dialog's showing state, getText(), and the long values MuteDialog writes
 * to PrefsStore.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.data.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The dialogs shown inside a screen: their texts, and what each button does. */
@RunWith(RobolectricTestRunner.class)
public class InWindowDialogsTest {

    /**
     * setup() takes the activity through create, start and resume, so a dialog shown on it has a
     * live window. JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void errorMessageFallsBackToTheErrorTitleAndItsButtonCloses() {
        DialogProvider.DialogBuilder builder = DialogProvider.builder(activity);
        builder.type = DialogProvider.DialogType.ERROR;
        builder.message = "Number too short";
        // No title is set, so the title view is expected to show the R.string.error text.
        Dialog dialog = builder.build();
        dialog.show();
        assertEquals(activity.getString(R.string.error), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Number too short", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmRunsTheListenerOfTheButtonPressed() {
        AtomicInteger confirmed = new AtomicInteger();
        AtomicInteger cancelled = new AtomicInteger();
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.title = "Buy";
        dialog.message = "Buy the 5 GB package?";
        dialog.positiveText = "Yes";
        dialog.negativeText = "No";
        // AtomicInteger gives the lambdas a counter they can change, since a captured local must
        // be effectively final.
        dialog.onConfirm = v -> confirmed.incrementAndGet();
        dialog.onCancel = v -> cancelled.incrementAndGet();
        dialog.show();
        assertEquals("Buy the 5 GB package?", ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());
        dialog.findViewById(R.id.confirm_positive).performClick();
        assertEquals(1, confirmed.get());
        assertEquals(0, cancelled.get());
        // The confirm dialog is expected to stay open after the positive button; the listener only
        // counts the press.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void messageEditGivesBackTheEditedTextAndCancelCloses() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.title = "Edit";
        dialog.message = "helo";
        dialog.setPositiveButton("OK", null);
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
        EditText input = dialog.findViewById(R.id.dialogInput);
        assertEquals("helo", input.getText().toString());
        input.setText("hello");
        // getText() returns what the input holds now, so the edit made above is what comes back.
        assertEquals("hello", dialog.getText());
        dialog.findViewById(R.id.dialogNegative).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void muteForAWeekStoresTheEndForCallsAndMessages() {
        AppStart.launch();
        MuteDialog dialog = new MuteDialog(activity, "+1555RING_MUTE_STATUS", "+1555NOTIFICATION_MUTE_STATUS");
        dialog.show();
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.muteOneWeek).performClick();
        // A week is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        long week = 7L * 24 * 60 * 60 * 1000;
        long ring = PrefsStore.getLong("+1555RING_MUTE_STATUS");
        // The end time is taken between two clock reads, so only a range can be asserted: from
        // before plus a week up to now plus a week.
        assertTrue(ring >= before + week && ring <= System.currentTimeMillis() + week);
        assertEquals(ring, PrefsStore.getLong("+1555NOTIFICATION_MUTE_STATUS"));
        assertFalse(dialog.isShowing());
    }
}
