package com.elvalio.itelmobiledialer.service.firebase;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;

import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.stubs.SwitchStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Pushes handed to the app's messaging service, as FCM delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ReveFirebaseMessagingServiceTest {

    private Application app;
    private ReveFirebaseMessagingService service;

    /** A push may be what starts the process: no screen opened; an earlier run prepared the database. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing both static holders makes the next DataHelper.getInstance and AppDatabase use
        // open against this test's application rather than keep an instance from an earlier test.
        AppDatabase.database = null;
        DataHelper.instance = null;
        // commit() writes synchronously, so the flag is already stored when the service's onCreate
        // runs on the next line.
        app.getSharedPreferences("SalamDialer", 0).edit().putBoolean("isReadyToCreateDB", true).commit();
        // create() runs only onCreate; no start command is sent, and the tests call
        // onMessageReceived on the instance themselves.
        service = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
    }

    /**
     * Every push built here carries the same four data keys (type, number, message, CallID), so
     * the tests differ only in these values.
     */
    private static RemoteMessage push(String type, String number, String message, String callId) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", type).addData("number", number)
                .addData("message", message).addData("CallID", callId).build();
    }

    /** The stored row's content for a message id and the text of the one notification shown. */
    private String[] storedAndShown(String callId) {
        // The cursor is closed by try-with-resources even when the notification assertion inside
        // fails.
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                "select messagecontent from messages where callerid = ?", new String[]{callId})) {
            List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications();
            // Exactly one notification must be posted: none and a duplicate both fail here.
            assertEquals(1, shown.size());
            // A missing row yields null, so the caller's equality check reports it as a mismatch
            // instead of a cursor error.
            return new String[]{c.moveToFirst() ? c.getString(0) : null,
                    String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT))};
        }
    }

    @Test
    public void aServerMessagePushIsStoredAndShown() {
        // Type "4" is the value these tests use for a server message.
        service.onMessageReceived(push("4", "Operator", "Your bonus minutes are in", "srv-1"));
        String[] result = storedAndShown("srv-1");
        assertEquals("Your bonus minutes are in", result[0]);
        assertEquals("Your bonus minutes are in", result[1]);
    }

    @Test
    public void aChatMessagePushIsStoredAndShown() {
        // The CallID carries "{{}}e2e=0" after the id; the lookup by "m-77" below passes only if
        // the row is stored under the part before "{{}}".
        service.onMessageReceived(push("1", "5550002", "lunch?", "m-77{{}}e2e=0"));
        String[] result = storedAndShown("m-77");
        assertEquals("lunch?", result[0]);
        assertEquals("lunch?", result[1]);
    }

    @Test
    public void aContactWhoJoinedBecomesASubscriberAndIsAnnounced() {
        // A logged-in user with notifications enabled is needed before a join push can be
        // announced.
        PrefsStore.putString("username", "5550001");
        PrefsStore.putString("password", "alpha");
        PrefsStore.putBoolean("USER_READY_FOR_NOTIFICATION", true);
        // The cursor's columns mirror those the app reads from the phone's number query, so
        // syncContacts takes this single row as contact "Bob Stone".
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"5550102", "Bob Stone", "lk2", "2", 0, null});
        DataHelper.getInstance(app).syncContacts(phone);
        // Type "3" announces that a number joined; the number matches the synced contact.
        service.onMessageReceived(push("3", "5550102", "5550102 has joined", "j-1"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DataHelper.getInstance(app).readableDatabase, "subscriber",
                "number = ?", new String[]{"5550102"}));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    /** A wake-up push into that process starts the service, which registers the user at the switch. */
    @Test
    public void aWakeUpPushStartsTheServiceWhichRegisters() throws Exception {
        SwitchStandIn sw = new SwitchStandIn().addUser(new SwitchStandIn.User("5550003", "charlie", "Cat"));
        SwitchTests.settings(sw.start(0), "username", "5550003", "password", "charlie");
        ServiceController<DialerService> dialer = null;
        try {
            // A type "0" push carries no other data.
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "0").build());
            Intent started = shadowOf(app).getNextStartedService();
            assertTrue(started.hasExtra("got_push"));
            // The started intent, extras included, is given to a real DialerService, which is
            // created and then sent one start command with flags 0 and start id 1.
            dialer = Robolectric.buildService(DialerService.class, started).create().startCommand(0, 1);
            await("the user's registration", () -> sw.isRegistered("5550003"));
        } finally {
            // The dialer is null if the push never produced a started service, and only a created
            // dialer needs destroying.
            if (dialer != null) {
                dialer.destroy();
                // Waiting for the static sipProvider to clear keeps the next test from meeting a
                // provider this service left open.
                await("the provider closed", () -> DialerService.sipProvider == null);
            }
            // The switch is stopped in finally so a failed assertion does not leave its socket
            // running.
            sw.stop();
        }
    }
}
