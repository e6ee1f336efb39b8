/*
 * Inserts two calls of one number, then opens the call detail screen with that number and time. It
 * checks that both calls are listed and that the delete menu item removes them and closes the
 * screen.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.databaseentry.ContactRecord;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A call's details list that day's calls of the number; Delete removes them and closes. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailActivityTest {

    @Test
    public void showsTheDaysCallsAndDeletesThem() {
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        long now = System.currentTimeMillis();
        // The two calls are one minute (60,000 ms) apart, both close to CALL_TIME, so two rows are
        // expected.
        for (long when : new long[]{now - 60000, now}) {
            ContactRecord call = new ContactRecord();
            call.number = "5550101";
            call.type = 0;
            call.date = when;
            DataHelper.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(call);
        }
        DialerCache.contactNames.put("5550101", "lk1");

        Intent start = new Intent(RuntimeEnvironment.getApplication(), CallLogDetailActivity.class)
                .putExtra("CONTACT_NAME", "Alice Reed").putExtra("KEY_NUMBER", "5550101").putExtra("CALL_TIME", now);
        CallLogDetailActivity activity = Robolectric.buildActivity(CallLogDetailActivity.class, start).setup().get();
        // Idling runs the posted load so the adapter count is settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView calls = activity.findViewById(R.id.recyclerView);
        assertEquals(2, calls.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertTrue(activity.isFinishing());
        // After the delete, the search used here finds no call log rows at all.
        assertEquals(0, DataHelper.getInstance().searchCallLogs("").getCount());
    }
}
