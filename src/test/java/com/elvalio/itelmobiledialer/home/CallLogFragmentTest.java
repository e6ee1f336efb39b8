/*
 * Hosts CallLogFragment in a bare AppCompatActivity over two stored calls and takes one row
 * through tap, call-back, long-press delete, and finally a full clear. The call() helper writes
 * rows straight to DataHelper. waitForRows waits for the adapter, then lays the list out so row
 * views can be read. Order matters: the delete acts on the selection made by the long press, and
 * the static selectedNumbers is checked empty afterward.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.databaseentry.ContactRecord;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calls show newest first, a tap opens the call's details and the call button calls back; a
 * long-pressed call is deleted, then the history is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

    /**
     * The type is fixed at 1. The date orders the rows, so a larger value makes a row newer.
     */
    static void call(String number, long when) {
        ContactRecord call = new ContactRecord();
        call.number = number;
        call.type = 1;
        call.date = when;
        DataHelper.getInstance().insertCallLog(call);
    }

    /**
     * Waits up to 20 s for the count, then measures and lays out the list, because
     * findViewHolderForAdapterPosition returns holders only for laid-out rows.
     */
    static void waitForRows(RecyclerView list, int rows) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void selectedCallIsDeleted() throws Exception {
        // the stores are static: a database opened by an earlier test is dropped
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        // Creates the helper with the application context so call() can use the no-argument
        // getInstance().
        DataHelper.getInstance(RuntimeEnvironment.getApplication());
        call("5550101", 1000);
        call("5550102", 2000);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CallLogFragment fragment = CallLogFragment.newInstance();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.rv);
        waitForRows(list, 2);
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        // The dates 1000 and 2000 put 5550102 newest, at position 0.
        assertEquals("5550102", ((TextView) newest.itemView.findViewById(R.id.tvNameOfQuotee)).getText().toString());

        newest.itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallLogDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5550102", detail.getStringExtra("KEY_NUMBER"));

        // the row's call button calls the number back through the service
        Intent[] callBack = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callBack[0] = intent;
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        newest.itemView.findViewById(R.id.ivCall).performClick();
        // LocalBroadcastManager delivers on the main looper, so idling comes before the extra is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5550102", callBack[0].getStringExtra("startcall"));

        newest.itemView.performLongClick();
        // The long press selects the row, and confirmDeleteSelected asks to confirm deleting that
        // selection.
        fragment.confirmDeleteSelected();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(list, 1);
        assertEquals("5550101", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvNameOfQuotee)).getText().toString());
        // selectedNumbers is static and shared, and the confirmed delete is expected to empty it.
        assertEquals(0, CallLogFragment.selectedNumbers.size());

        // Clear history is reached through the menu handler with a RoboMenuItem, then confirmed
        // the same way as the delete.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_history));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(list, 0);
    }
}
