/*
 * Resets the database statics and syncs one phone contact, Alice Reed, from a MatrixCursor shaped
 * like a contacts query. It also inserts her into the subscriber table so she is listed as an app
 * user. A LocalBroadcastManager receiver collects broadcasts sent on the dialer GUI action. The
 * share screen is opened for Bob Stone's card, Alice's row is picked and the send icon is tapped.
 * The test expects exactly one broadcast, whose "outgoingmessage" array holds her number and the
 * contact text.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A contact card goes to a picked app user as a "contact:{{name,number}}" chat message. */
@RunWith(RobolectricTestRunner.class)
public class ShareSingleContactWithMultiplePersonActivityTest {

    @Test
    public void contactIsSentToThePickedAppUser() throws Exception {
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        DataHelper data = DataHelper.getInstance(RuntimeEnvironment.getApplication());
        // The columns mirror those of a phone contacts query: number, display name, lookup key,
        // contact id, starred flag and photo URI.
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        // Alice is not starred (0) and has no photo (null).
        phone.addRow(new Object[]{"5550101", "Alice Reed", "lk1", "1", 0, null});
        data.syncContacts(phone);
        // The values are bound as ? parameters rather than written into the SQL.
        data.writableDatabase.execSQL("INSERT INTO subscriber (number, name, lookup_key) VALUES (?, ?, ?)",
                new Object[]{"5550101", "Alice Reed", "lk1"});
        // Final because the anonymous receiver below adds to it.
        final List<Intent> sent = new ArrayList<>();
        // Registered before the activity is built, so no broadcast that the send triggers is
        // missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // The contact being shared comes in as extras, not from the database.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareSingleContactWithMultiplePersonActivity.class)
                .putExtra("CONTACT_NAME", "Bob Stone").putExtra("CONTACT_NUMBER", "5550102");
        ShareSingleContactWithMultiplePersonActivity activity = Robolectric.buildActivity(ShareSingleContactWithMultiplePersonActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.contactListHolder).findViewById(R.id.rv);
        // Polls for up to 20 s for the single row; no count is asserted here, and the tap below
        // needs that row to exist.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Tapping the row picks Alice as a recipient before the send icon is tapped.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.ivSendContact).performClick();
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so this idle lets the
        // receiver run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast is expected for the one picked user.
        assertEquals(1, sent.size());
        // Element 0 is the recipient's number, and element 1 wraps the shared name and number from
        // the extras as contact:{{name,number}}.
        assertArrayEquals(new String[]{"5550101", "contact:{{Bob Stone,5550102}}"}, sent.get(0).getStringArrayExtra("outgoingmessage"));
    }
}
