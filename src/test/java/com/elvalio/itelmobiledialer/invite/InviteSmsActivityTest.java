/*
 * Runs the SMS invite flow end to end under Robolectric. One contact row is put in
 * PhoneContactsProvider and a local broadcast receiver is registered first. Then the screen is
 * built, its list is polled until it loads, and the row is picked, the SMS invite menu item is
 * clicked and the confirm dialog is accepted. The receiver collects what the screen sends on the
 * dialer GUI action. The test expects exactly one intent, holding the number without its space and
 * the sms_body text.
 */
package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.service.contact.PhoneContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A phone contact picked in the invite list gets the invitation SMS through the service. */
@RunWith(RobolectricTestRunner.class)
public class InviteSmsActivityTest {

    @Test
    public void pickedContactGetsTheInvitation() throws Exception {
        AppStart.launch();
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.CommonDataKinds.Phone._ID, 1L);
        row.put(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, "lk1");
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Alice Reed");
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555 0101");
        // rows is static, so it is cleared before the single contact is added; rows left by an
        // earlier test in this process would otherwise be listed too and could move position 0.
        PhoneContactsProvider.rows.clear();
        PhoneContactsProvider.rows.add(row);
        // Registering the provider under ContactsContract.AUTHORITY makes the screen's contact
        // query read the row above.
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        final List<Intent> sent = new ArrayList<>();
        // The receiver is registered before the activity exists, so no invite broadcast can go out
        // unseen.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // the screen goes up to the dashboard when done, as the manifest's parent says
        ActivityInfo info = new ActivityInfo();
        info.name = InviteSmsActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.parentActivityName = "com.elvalio.itelmobiledialer.dialer.DashboardActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        ActivityInfo parent = new ActivityInfo();
        parent.name = info.parentActivityName;
        parent.packageName = info.packageName;
        // The parent needs an entry of its own, in the same package, since info only names it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(parent);
        InviteSmsActivity activity = Robolectric.buildActivity(InviteSmsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.contact_list);
        // The list loads asynchronously. The main looper is drained every 20 ms until an item
        // shows or 20 s pass. On timeout the loop just ends, and the position 0 lookup below finds
        // no view holder.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Robolectric does not lay out views by itself; without measure and layout no view holder
        // exists for position 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        shadowOf(activity).clickMenuItem(R.id.action_invite_by_sms);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.buttonOK).performClick();
        // LocalBroadcastManager delivers through the main looper, so it must be drained before
        // sent is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        // The row stored "555 0101"; the expected "5550101" shows the space is dropped on the way
        // to the extra.
        assertArrayEquals(new String[]{"5550101"}, sent.get(0).getStringArrayExtra("to1"));
        assertEquals(activity.getString(R.string.sms_body), sent.get(0).getStringExtra("compose"));
    }
}
