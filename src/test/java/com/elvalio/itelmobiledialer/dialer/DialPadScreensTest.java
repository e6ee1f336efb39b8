/*
 * Runs the contact list, dial pad, call screen and in-call picker as Robolectric activities over
 * two synced contacts. Each test follows a screen's own click to the activity it starts next, and
 * starts that activity with the same intent. The screens' requests to DialerService are caught as
 * the extras of dialerguiintent broadcasts in commands, and the latest one is checked. Each
 * activity started through start is recorded so closeScreens can tear it down. listIn waits for a
 * list's row count before any row is read.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.ContactListActivity;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The contact list, the dial pad screen and the in-call picker, reached the way the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DialPadScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the screens ask of DialerService on its GUI action. */
    private final List<Bundle> commands = new ArrayList<>();
    /**
     * Registered in setup and removed in closeScreens; it keeps each command's extras in the order
     * they arrive.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            commands.add(intent.getExtras());
        }
    };
    /**
     * Each activity started through start, kept so closeScreens can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void twoContacts() {
        // Fresh statics and a rebuilt helper, so the contacts below go only into this test's
        // database.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"5550101", "Alice Reed", "lk1", "1", 0, null});
        phone.addRow(new Object[]{"5550202", "Bob Stone", "lk2", "2", 0, null});
        // Two named contacts give the lists 2 rows; of the two numbers, only 5550101 contains the
        // 0101 typed later.
        DataHelper.getInstance(app).syncContacts(phone);
        LocalBroadcastManager.getInstance(app).registerReceiver(commandReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    /** The broadcast manager and the screens' static flags outlive the test: its screens and receiver go with it. */
    @After
    public void closeScreens() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(commandReceiver);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views and
        // fragments exist when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The list of the activity's {@code fragment}-th fragment, once it holds {@code rows} rows. */
    private static RecyclerView listIn(FragmentActivity activity, int fragment, int rows) throws InterruptedException {
        // The row count can change after setup, so the loop idles the looper, sleeps and looks the
        // list up again until the count matches or 10 seconds pass. The assert after the loop then
        // fails with the count it last saw.
        long end = System.currentTimeMillis() + 10000;
        RecyclerView list = null;
        while ((list == null || list.getAdapter().getItemCount() != rows) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = activity.getSupportFragmentManager().getFragments().get(fragment).requireView().findViewById(R.id.rv);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        // A fixed 1080 by 1920 layout makes the RecyclerView bind its view holders, which
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String rowText(RecyclerView list, int id) {
        // Reads a view of the first row, so the list must already be laid out, as listIn does.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    /** The dashboard's Contacts entry opens the contact list, which lists the phone book. */
    @Test
    public void contactListShowsContacts() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        shadowOf(dashboard).clickMenuItem(R.id.menuContacts);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        ContactListActivity contacts = start(ContactListActivity.class, opened);
        // Fragment index 1 of the contact list is the one expected to show both phone-book
        // contacts.
        RecyclerView all = listIn(contacts, 1, 2);
        assertEquals("Alice Reed", rowText(all, R.id.tvNameOfQuotee));
    }

    /** Typing on the key pad narrows the contacts to the typed number; the call button calls it. */
    @Test
    public void keyPadFiltersContactsAndCalls() throws Exception {
        ContactListActivity contacts = start(ContactListActivity.class, null);
        contacts.findViewById(R.id.fabShowDialPad).performClick();
        DialPadActivity dialPad = start(DialPadActivity.class, shadowOf(contacts).getNextStartedActivity());
        listIn(dialPad, 0, 2);
        ViewGroup keys = dialPad.findViewById(R.id.tableLayout);
        // A key's row is key / 3 and its column key % 3: 10 is row 3, column 1, and 0 is row 0,
        // column 0, which together type the digits noted.
        for (int key : new int[]{10, 0, 10, 0}) {    // 0 1 0 1
            ((TableRow) keys.getChildAt(key / 3)).getChildAt(key % 3).performClick();
        }
        // Only Alice's number contains 0101, so the list shrinks to her row.
        assertEquals("Alice Reed", rowText(listIn(dialPad, 0, 1), R.id.tvNameOfQuotee));
        dialPad.findViewById(R.id.imageButtonCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The call goes to the typed digits, not to the matched contact's full number.
        assertEquals("0101", commands.get(commands.size() - 1).getString("startcall"));
    }

    /** The call screen's transfer button opens the picker; a picked contact gets the call. */
    @Test
    public void pickedContactGetsTheCall() throws Exception {
        // The call screen gets a call id, which the picker's transfer command must carry back.
        Intent call = new Intent(app, CallFrameGUIActivity.class).putExtra("callid", "call-7").putExtra("number", "5550999");
        CallFrameGUIActivity callScreen = start(CallFrameGUIActivity.class, call);
        callScreen.findViewById(R.id.callTransfer).performClick();
        ContactPickerInCallProgressingActivity picker = start(ContactPickerInCallProgressingActivity.class,
                shadowOf(callScreen).getNextStartedActivity());
        RecyclerView list = listIn(picker, 0, 2);
        // The number read from the first row is what the transfer command must name after that row
        // is clicked.
        String number = rowText(list, R.id.tvPhoneNumber);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle transfer = commands.get(commands.size() - 1);
        assertEquals(number, transfer.getString("transfercall"));
        assertEquals("call-7", transfer.getString("callID"));
        assertTrue(picker.isFinishing());
    }
}
