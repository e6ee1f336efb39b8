/*
 * Tests the DataHelper stores against a database rebuilt before each test. Setup fixes the country
 * code and the user, clears the static DataHelper and AppDatabase instances, and reruns
 * launchPrepared so both are built anew. Each test writes through a DataHelper method. It reads
 * the result back through another DataHelper query or by raw SQL on readableDatabase. The cases
 * are call logs, one-to-one and group messages, and the contacts sync.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.MissedCallStore;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The chat, call-log, group and contact stores of DataHelper on a real SQLite file. */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    /**
     * The user's own number; in a group it is left out of the members a message waits for.
     */
    private static final String ME = "994501112233";
    private Application app;
    private DataHelper dataHelper;

    @Before
    public void openFreshDatabase() {
        app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        // The code is set explicitly so that processed numbers here use 994 from the setting.
        PrefsStore.putString("user_country_code", "994");
        UserSession.setUsername(ME);
        // Both statics are cleared so launchPrepared builds a new helper and database rather than
        // reusing an earlier test's.
        DataHelper.instance = null;
        AppDatabase.database = null;
        AppStart.launchPrepared();
        dataHelper = DataHelper.getInstance(app);
        // a call log screen of an earlier test may have left the flag on (missed calls then go uncounted)
        com.elvalio.itelmobiledialer.home.CallLogFragment.isShowing = false;
    }

    /** A missed call is logged in processed form, mirrored as a chat line and counted on the badge. */
    @Test
    public void missedCallIsLoggedMirroredAndCounted() {
        List<Intent> badges = new ArrayList<>();
        BroadcastReceiver dashboard = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badges.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(dashboard,
                new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        // The count is reset so that the single call below yields exactly 1.
        MissedCallStore.resetMissedCalls();
        ContactRecord call = new ContactRecord();
        call.number = "050 123 45 67";
        // This type value is what makes insertCallLog mirror the call as a chat line and count it,
        // as the asserts below show.
        call.type = 2;
        call.date = 5000;
        dataHelper.insertCallLog(call);
        // The main looper is idled so the badge broadcast from insertCallLog reaches the receiver
        // before it is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(dashboard);

        try (Cursor log = dataHelper.readableDatabase.rawQuery("SELECT processed_number FROM log", null)) {
            assertTrue(log.moveToFirst());
            // Spaces and the leading 0 of 050 123 45 67 are dropped and 994 is prefixed, giving
            // 994501234567.
            assertEquals("994501234567", log.getString(0));
        }
        // The last caller keeps the number as given, and the chat is looked up by that same
        // unprocessed number.
        assertEquals(call.number, dataHelper.getLastCallerNumber());
        try (Cursor chat = dataHelper.getConversationMessages(call.number)) {
            assertTrue(chat.moveToFirst());
            assertEquals("<<<{{<<<Missed audio call>>>}}>>>", chat.getString(chat.getColumnIndex("content")));
        }
        assertEquals(1, MissedCallStore.getMissedCallCount());
        assertEquals(1, badges.get(0).getIntExtra("TYPE_MISSED_CALL_COUNT_SIGNAL", -1));
    }

    /** A sent message reads back once; the same message again is no new row; seconds become ms. */
    @Test
    public void messageIsStoredOnceAndReadBack() {
        // In MessageEntry, name holds the peer number, lookupKey the text and groupId the call id,
        // as the content and callerid asserts show.
        MessageEntry sent = new MessageEntry();
        sent.name = "994501234567";
        sent.lookupKey = "hello";
        sent.groupId = "cid-1";
        sent.timeStamp = 7000;
        // Given in seconds; getBurnTimer returns milliseconds, so 30 reads back as 30000.
        sent.expireTime = 30;
        dataHelper.insertMessage(sent);
        dataHelper.insertMessage(sent);

        try (Cursor chat = dataHelper.getConversationMessages("994501234567")) {
            assertEquals(1, chat.getCount());
            chat.moveToFirst();
            assertEquals("hello", chat.getString(chat.getColumnIndex("content")));
            assertEquals("cid-1", chat.getString(chat.getColumnIndex("callerid")));
        }
        assertEquals(30000, dataHelper.getBurnTimer("cid-1"));
    }

    /** A sent group message waits for every member but the user, unless a count is cached. */
    @Test
    public void groupMessageWaitsForEachOtherMember() {
        // Members are a semicolon-separated list that includes ME, which leaves two other members.
        dataHelper.createGroup("g1", "Team", ME + ";994502222222;994503333333", ME, 1, "1", 0);
        // With no cached count for g1, the waiting count comes from the member list: 3 members
        // minus ME gives 2.
        DialerCache.unreadCounts.remove("g1");
        dataHelper.insertGroupMessage(groupMessage("g1", "gcid-1"));
        // A cached count replaces the member list for the next message, so gcid-2 waits for 1.
        DialerCache.unreadCounts.put("g1", 1);
        dataHelper.insertGroupMessage(groupMessage("g1", "gcid-2"));
        // The cache is static, so the entry is removed to keep it out of later tests.
        DialerCache.unreadCounts.remove("g1");

        assertEquals("Team", dataHelper.getGroupName("g1"));
        try (Cursor chat = dataHelper.getGroupMessages("g1")) {
            assertEquals(2, chat.getCount());
        }
        assertEquals(2, eligibleCount(dataHelper, "gcid-1"));
        assertEquals(1, eligibleCount(dataHelper, "gcid-2"));
    }

    /** The phone's contacts replace the contacts table; a row without a name is skipped. */
    @Test
    public void contactSyncRebuildsTheContactsTable() {
        // These columns match the phone-data cursor that syncContacts reads: number, display name,
        // lookup key, contact id, starred flag and photo uri.
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"050 123 45 67", "Alice", "lk-a", "1", 1, null});
        phone.addRow(new Object[]{"055 000 00 00", null, "lk-b", "2", 0, null});

        // The return value is 2 for the two rows given, even though the table ends up with only
        // one.
        assertEquals(2, dataHelper.syncContacts(phone));

        // Lookup uses the processed form: 050 123 45 67 with code 994 is stored as 994501234567.
        assertEquals("Alice", dataHelper.getContactName("994501234567"));
        try (Cursor all = dataHelper.readableDatabase.rawQuery("SELECT COUNT(*) FROM contacts", null)) {
            all.moveToFirst();
            assertEquals(1, all.getInt(0));
        }
        // The sync ends by starting CommonDataLoaderService with RELOAD_CONTACT_DATA set true.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(CommonDataLoaderService.class.getName(), reload.getComponent().getClassName());
        assertTrue(reload.getBooleanExtra("RELOAD_CONTACT_DATA", false));
    }

    /**
     * Builds a message from ME in which number carries the group id and groupId the per-message
     * call id, the callerid that eligibleCount queries on.
     */
    private static MessageEntry groupMessage(String groupId, String callerId) {
        MessageEntry entry = new MessageEntry();
        entry.name = ME;
        entry.number = groupId;
        entry.groupId = callerId;
        entry.lookupKey = "hi " + callerId;
        entry.timeStamp = 9000;
        return entry;
    }

    /**
     * Reads the waiting count stored for one call id, returning -1 when no row was written.
     */
    private static int eligibleCount(DataHelper dataHelper, String callerId) {
        try (Cursor c = dataHelper.readableDatabase.rawQuery(
                "SELECT eligibleCount FROM group_message_eligible_table WHERE callerid = ?", new String[]{callerId})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
