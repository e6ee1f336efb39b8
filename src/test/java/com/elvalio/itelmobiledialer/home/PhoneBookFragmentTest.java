package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone book lists the synced contacts (invite row first), the app tab only the app users,
 * and a blocked app user's Unblock asks the service to lift the block.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookFragmentTest {

    static void waitForRows(RecyclerView list, int rows) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getItemCount() != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    static String name(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvNameOfQuotee)).getText().toString();
    }

    @Test
    public void listsContactsAndAppUsers() throws Exception {
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        DataHelper data = DataHelper.getInstance(RuntimeEnvironment.getApplication());
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"5550101", "Alice Reed", "lk1", "1", 0, null});
        phone.addRow(new Object[]{"5550102", "Bob Stone", "lk2", "2", 0, null});
        data.syncContacts(phone);
        data.writableDatabase.execSQL("INSERT INTO subscriber (number, name, lookup_key) VALUES (?, ?, ?)",
                new Object[]{"5550102", "Bob Stone", "lk2"});
        DialerCache.contactNames.put("5550102", "lk2");
        DialerCache.seenNumbers.add("5550102");
        final List<String> unblocked = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unblocked.add(intent.getStringExtra("UNBLOCK_CONTACT_NUMBER_EXTRA"));
            }
        }, new IntentFilter("CONTACT_UNBLOCK_ACTION"));

        PhoneBookFragment fragment = new PhoneBookFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_HAS_OPTION_MENU", false);
        fragment.setArguments(args);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.rv);
        waitForRows(list, 3);
        assertEquals("Alice Reed", name(list, 1));
        assertEquals("2 contacts", ((TextView) fragment.getView().findViewById(R.id.tvContactCount)).getText().toString());

        fragment.getView().findViewById(R.id.tvAppContact).performClick();
        waitForRows(list, 2);
        assertEquals("Bob Stone", name(list, 1));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bUnblock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5550102", unblocked.get(0));
    }
}
