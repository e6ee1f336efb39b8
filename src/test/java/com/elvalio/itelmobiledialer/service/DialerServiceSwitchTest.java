/*
 * Runs DialerService under Robolectric against a switch on a free local port, and drives it as the
 * screens do: through the "SalamDialer" preferences, local broadcasts on the GUI-intent action,
 * and activities built and clicked in this one process. Most tests log A in, then start a second
 * or third SIPProvider on the same service for B or C, so every user shares one process and one
 * DataHelper database. Outcomes are read by polling that database, the switch's records or static
 * provider fields with SwitchTests.await. The teardown unregisters the sign-up receiver, destroys
 * the service and waits for its static provider to clear, stops any extra providers, then stops
 * the switch.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver;
import com.elvalio.itelmobiledialer.home.ContactDetailsActivity;
import com.elvalio.itelmobiledialer.ims.MediaSendConfirmationActivity;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.service.contact.PhoneContactsProvider;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.service.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.standin.ProfileApiStandIn;
import com.elvalio.stubs.SwitchStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** DialerService and its SIPProvider against the switch stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceSwitchTest {

    /**
     * The three accounts' numbers; each registers only with the password the switch holds for it
     * below (A with "alpha", B with "bravo", C with "charlie"), which is what login and otherUser
     * must pass.
     */
    private static final String A = "5550001";
    private static final String B = "5550002";
    private static final String C = "5550003";

    /**
     * JUnit builds a new instance for each test, so each test gets its own switch holding just
     * these three users.
     */
    private final SwitchStandIn sw = new SwitchStandIn()
            .addUser(new SwitchStandIn.User(A, "alpha", "Ann"))
            .addUser(new SwitchStandIn.User(B, "bravo", "Bob"))
            .addUser(new SwitchStandIn.User(C, "charlie", "Cat"));
    /**
     * Each sign-up status the service broadcasts, in arrival order; the receiver writes it while
     * login's await polls it, hence a copy-on-write list.
     */
    private final List<String> signup = new CopyOnWriteArrayList<>();
    private Application app;
    /**
     * Providers for B and C, null unless a test starts them; stop() stops only those that are set.
     */
    private SIPProvider second;
    private SIPProvider third;
    /**
     * Set by login and by the push test; stays null in a test that never starts the service, and
     * stop() checks for that before destroying it.
     */
    private ServiceController<DialerService> controller;
    /**
     * Collects the "SIGNUP_STATUS" extra of each sign-up broadcast, so signup.get(0) is the answer
     * to the first login.
     */
    private final BroadcastReceiver signupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            signup.add(intent.getStringExtra("SIGNUP_STATUS"));
        }
    };

    @Before
    public void startSwitchAndService() throws Exception {
        // The switch starts first, and what sw.start(0) returns goes to SwitchTests.start, whose
        // Application every later preference, broadcast and database call uses.
        app = SwitchTests.start(sw.start(0));
        // Registered before any login, since login waits for the first status to arrive on this
        // receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(signupReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    @After
    public void stop() throws InterruptedException {
        // The broadcast manager outlives the test: its receivers go with the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(signupReceiver);
        if (controller != null) {
            controller.destroy();
            // DialerService.sipProvider is static, so the next test's await for a running provider
            // could otherwise find this test's provider still set.
            await("the provider closed", () -> DialerService.sipProvider == null);
        }
        if (second != null) {
            second.stop(false);
        }
        if (third != null) {
            third.stop(false);
        }
        sw.stop();
    }


    /** The login screen's path: the PIN typed goes out as the REGISTER digest. */
    private void login(String user, String pin) throws InterruptedException {
        // commit() writes synchronously, so the service built on the next line reads this user and
        // PIN; with the right PIN the password preference ends up "alpha", with a wrong one it
        // stays empty, as the first two tests check.
        app.getSharedPreferences("SalamDialer", 0).edit().putString("username", user).putString("TEMP_PIN", pin).commit();
        controller = Robolectric.buildService(DialerService.class).create();
        // loginTask belongs to the provider, so it can only run once the service has made and
        // started one.
        await("the provider", () -> DialerService.sipProvider != null && DialerService.sipProvider.isRunning());
        // What the service's "login_request" command runs (the broadcast would also reach services
        // other test classes left registered).
        new Thread(DialerService.sipProvider.loginTask).start();
        // Returns on the first status, success or failure; the caller reads signup.get(0) to tell
        // which.
        await("the login answer", () -> !signup.isEmpty());
    }

    /** B logs in on a second provider of the same service, as a second phone would. */
    private SIPProvider secondUser() throws Exception {
        // Also keeps the provider in the second field, so stop() stops it after the test.
        return second = otherUser(B, "bravo");
    }

    /**
     * Starts another SIPProvider inside the running service, through its non-public constructor,
     * as the given user: the credentials are written first so the new provider starts with them,
     * and the method returns only once the switch reports the user registered. It needs login to
     * have run, since it passes DialerService.instance.
     */
    private SIPProvider otherUser(String user, String password) throws Exception {
        app.getSharedPreferences("SalamDialer", 0).edit().putString("username", user).putString("password", password).commit();
        Constructor<SIPProvider> c = SIPProvider.class.getDeclaredConstructor(DialerService.class);
        c.setAccessible(true);
        SIPProvider other = c.newInstance(DialerService.instance);
        other.start();
        await(user + "'s registration", () -> sw.isRegistered(user));
        // this phone stays A's
        app.getSharedPreferences("SalamDialer", 0).edit().putString("username", A).putString("password", "alpha").commit();
        return other;
    }

    /**
     * Runs a read on the shared database and returns column 0 of the first row, or null when there
     * are no rows; await loops use that null as "not yet". Counts come back as text, e.g. "2".
     */
    private String query(String sql, String... args) {
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A command to the service, as the screens send them. */
    private void command(Intent extras) {
        // Sets the action the service listens on, so callers only build the extras.
        LocalBroadcastManager.getInstance(app).sendBroadcast(extras.setAction("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @Test
    public void loginWithTheRightPasswordRegisters() throws Exception {
        login(A, "alpha");
        assertEquals("success", signup.get(0));
        assertTrue(SIPProvider.registered);
        // The typed PIN became the stored password because the switch accepted it.
        assertEquals("alpha", app.getSharedPreferences("SalamDialer", 0).getString("password", ""));
    }

    @Test
    public void loginWithAWrongPasswordFails() throws Exception {
        login(A, "wrong");
        assertEquals("failed", signup.get(0));
        assertFalse(SIPProvider.registered);
        // On a failed REGISTER no password is kept, so getString falls back to the empty default.
        assertEquals("", app.getSharedPreferences("SalamDialer", 0).getString("password", ""));
    }

    @Test
    public void aMessageTypedByOneUserIsStoredForTheOther() throws Exception {
        login(A, "alpha");
        secondUser();
        MessageBag.MessageBuilder bag = MessageBag.builder();
        // In this builder senderName holds the number the message goes to and phoneNumber its
        // text, as the row asserted below bears out.
        bag.senderName = B;
        bag.phoneNumber = "see you at noon";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoingmessage", bag.setType(1).build()));
        String[] received = new String[1];
        // B's copy lands in the same database as an incoming row (messagetype 1) under the
        // sender's number, A.
        await("the message at B", () -> {
            try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                    "select messagecontent from messages where number = ? and messagetype = 1", new String[]{A})) {
                received[0] = c.moveToFirst() ? c.getString(0) : null;
            }
            return received[0] != null;
        });
        assertEquals("see you at noon", received[0]);
    }

    @Test
    public void aContactsPresenceReachesTheSubscriber() throws Exception {
        login(A, "alpha");
        // A subscriber row for B has to exist for the presence B publishes to be written onto it.
        DataHelper.getInstance(app).createSubscriber(B);
        secondUser().publishPresence("busy", "in a meeting");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("KEY_SEND_SUBSCRIBE_FOR_NUMBER", B));
        String[] row = new String[2];
        await("B's presence on the subscriber row", () -> {
            try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                    "select presencestate, presencenote from subscriber where number = ?", new String[]{B})) {
                if (c.moveToFirst()) {
                    row[0] = c.getString(0);
                    row[1] = c.getString(1);
                }
            }
            // Waits on the state column reaching "2" rather than on any non-null value, so a row
            // that exists before B's presence arrives does not end the wait.
            return "2".equals(row[0]);
        });
        assertEquals("in a meeting", row[1]);
        // Besides the row, A's provider keeps B's last published state in its presence map, keyed
        // by number.
        assertEquals("busy", DialerService.sipProvider.presence.get(B));
    }

    /** An open contact screen follows B's presence; B going offline leaves when B was last seen. */
    @Test
    public void anOpenContactScreenFollowsThePresenceAndShowsWhenLastSeen() throws Exception {
        login(A, "alpha");
        secondUser().publishPresence("online", "");
        ContactDetailsActivity screen = Robolectric.buildActivity(ContactDetailsActivity.class,
                new Intent(app, ContactDetailsActivity.class).putExtra("KEY_NUMBER", B)).setup().get();
        TextView status = screen.findViewById(R.id.status);
        // The screen was opened with B's number, and its status view is read until it shows the
        // online text.
        await("B online on the open screen", () -> app.getString(R.string.online).equals(status.getText().toString()));
        second.publishPresence("offline", "");
        // Formatting last_seen with an empty argument gives just the fixed prefix, so any time
        // that follows it passes.
        await("B's last-seen time", () -> status.getText().toString().startsWith(app.getString(R.string.last_seen, "")));
    }

    /** A new phone contact is subscribed to; the switch knows it, so it becomes an app user. */
    @Test
    public void aPhoneContactOnTheSwitchBecomesAnAppUser() throws Exception {
        // Serves ContactsContract.AUTHORITY from the test's own provider, whose static rows list
        // is what the service reads as the phone's contacts.
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        // rows is static, so rows left by another test are dropped before the service loads the
        // contacts.
        PhoneContactsProvider.rows.clear();
        // static: the service loads it anew at its start
        DialerService.contactGroups = null;
        login(A, "alpha");
        secondUser();
        await("the contacts the service knows", () -> DialerService.contactGroups != null);
        Map<String, Object> contact = new HashMap<>();
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, B);
        PhoneContactsProvider.rows.add(contact);
        // The change notice on the contacts URI is what makes the service read the rows again and
        // find B among them.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        await("B as an app user", () -> DataHelper.getInstance(app).hasSubscriberExact(B));
        // Cleared again so B does not appear as a phone contact in later tests.
        PhoneContactsProvider.rows.clear();
    }

    @Test
    public void aFileSentByOneUserIsOfferedToTheOther() throws Exception {
        login(A, "alpha");
        secondUser();
        File file = new File(app.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));
        // The "outgoingfile" extra is [recipient, path of the file to send].
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoingfile", new String[]{B, file.getPath()}));
        String[] row = new String[2];
        await("the offer at B", () -> {
            try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                    "select messagecontent, filepath from messages where number = ? and messagetype = 1", new String[]{A})) {
                if (c.moveToFirst()) {
                    row[0] = c.getString(0);
                    row[1] = c.getString(1);
                }
            }
            return row[0] != null;
        });
        // B's row holds the offer text rather than the file's content, and its path keeps the
        // file's name.
        assertEquals(app.getString(R.string.receiving_a_file), row[0]);
        assertTrue(row[1].endsWith("note.txt"));
    }

    @Test
    public void typingByOneUserIsShownToTheOther() throws Exception {
        login(A, "alpha");
        secondUser();
        List<String> typing = new CopyOnWriteArrayList<>();
        // Records each typing notice as "typing_mesage/groupID", joining the two extras with a
        // slash.
        BroadcastReceiver chat = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                typing.add(intent.getStringExtra("typing_mesage") + "/" + intent.getStringExtra("groupID"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(chat, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("typing", B));
        try {
            await("the typing notice at B", () -> !typing.isEmpty());
        } finally {
            // Unregistered in finally because the LocalBroadcastManager lives on after the test,
            // failed or not.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(chat);
        }
        // The expected "5550001/" shows the notice names A and that its groupID extra is an empty
        // string: a null extra would concatenate as "null".
        assertEquals(A + "/", typing.get(0));
    }

    @Test
    public void aWakeUpPushAfterTheDashboardsExitSignsInAgain() throws Exception {
        login(A, "alpha");
        // the user's status goes out, as the screens ask for it
        IntentUtil.sendChangeStatus(app);
        // Waits for the published status so the exit below starts from a signed-in, present user.
        await("A's status published", () -> SIPProvider.isPresence);
        // The dashboard's exit menu item is what closes the provider; the next line waits for it.
        shadowOf(Robolectric.buildActivity(DashboardActivity.class).setup().get()).clickMenuItem(R.id.menuExit);
        await("the provider closed", () -> DialerService.sipProvider == null);
        controller.destroy();
        // the destroyed service closes on a thread of its own, which would stop a provider made after it
        await("the old service's close", () -> org.robolectric.shadows.ShadowLog.getLogsForTag("DialerService").stream()
                .anyMatch(l -> l.msg.startsWith("SIPProvider is null")));
        // Drops the services recorded so far, so getNextStartedService below returns the one the
        // push starts.
        shadowOf(app).clearStartedServices();
        // The push, with its "type" data set to "0", is handed straight to the messaging service's
        // onMessageReceived.
        Robolectric.buildService(ReveFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "0").build());
        // Robolectric records started services without running them, so the intent the push
        // started is replayed here as the new DialerService's start.
        controller = Robolectric.buildService(DialerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("A signed in again", () -> SIPProvider.registered);
    }

    @Test
    public void aBuddysKeyComesThroughTheSwitchOnceTheBuddyConsents() throws Exception {
        keysExchanged(B);
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                "select buddy_public_key, buddy_seed from subscriber where number = ?", new String[]{B})) {
            assertTrue(c.moveToFirst());
            // The values set on the switch's user record in keysExchanged come back unchanged on
            // B's subscriber row.
            assertEquals(B + "-public", c.getString(0));
            assertEquals(B + "-seed", c.getString(1));
        }
    }

    /** The account screen's end-to-end encryption row, switched on (or, clicked again, off). */
    private void encryptionOn() {
        Robolectric.buildActivity(AccountActivity.class).setup().get().findViewById(R.id.e2eSwitch).performClick();
    }

    /** A signed in, B on a second phone, the end-to-end row on, and the buddy's keys got through the switch. */
    private void keysExchanged(String buddy) throws Exception {
        // The buddy's keys are put on the switch before anyone logs in, so the switch can hand
        // them over when asked.
        sw.user(buddy).publicKey = buddy + "-public";
        sw.user(buddy).seed = buddy + "-seed";
        login(A, "alpha");
        secondUser();
        // Turned on before the request, so the key exchange runs with end-to-end mode on.
        encryptionOn();
        DataHelper.getInstance(app).createSubscriber(buddy);
        KeyRequestReceiver.requestBuddyKey(app, buddy);
        // Waits on the database rather than on the request, since the keys arrive later from the
        // switch.
        await(buddy + "'s keys on the subscriber row", () -> DataHelper.getInstance(app).hasBuddyKeys(buddy));
    }

    @Test
    public void aTextToABuddyWhoseKeysAreKnownGoesEncryptedAndIsOpened() throws Exception {
        // B's phone has A as a buddy and gets A's keys (in this one process, on A's provider)
        keysExchanged(A);
        // what B's phone sends in end-to-end mode
        second.sendMessage(A, "the code is 42", false, 1, "secret-1");
        // "secret-1" is the caller id given on the send above, which finds A's opened copy among
        // the rows.
        await("the text opened at A", () -> "the code is 42".equals(query("select messagecontent from messages"
                + " where callerid = 'secret-1' and messagetype = 1")));
        // One message passed the switch, and its record lacks the plain text, so what went over
        // the wire was sealed.
        assertEquals(1, sw.messageLog.size());
        assertFalse(sw.messageLog.get(0).contains("the code is 42"));
    }

    /** A text typed in the chat follows the account screen's row: sealed with the mode on, plain with it off. */
    @Test
    public void aTextTypedInTheChatIsSealedOnlyWithTheModeOn() throws Exception {
        keysExchanged(B);
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", B)).setup();
        try {
            String[] texts = {"secret plan", "open plan"};
            for (int i = 0; i < texts.length; i++) {
                // A copy of i + 1 for the lambda below, which can only capture an effectively
                // final value: after the first send the switch must hold 1 message, after the
                // second 2.
                int sent = i + 1;
                ((EditText) chat.get().findViewById(R.id.messageInput)).setText(texts[i]);
                chat.get().findViewById(R.id.sendButton).performClick();
                await("the text at the switch", () -> sw.messageLog.size() == sent);
                // the row again: the second text goes with the mode off
                encryptionOn();
            }
        } finally {
            // Closed in finally so the chat screen is torn down even when a wait times out.
            chat.pause().stop().destroy();
        }
        // The first text went with the mode on from keysExchanged; the second went after one click
        // of the row switched it off.
        assertTrue(sw.messageLog.get(0).contains("X-Message-Type: 1\r\n") && sw.messageLog.get(0).contains("X-E2E: 1"));
        assertFalse(sw.messageLog.get(0).contains("secret plan"));
        assertTrue(sw.messageLog.get(1).contains("X-Message-Type: 0\r\n") && sw.messageLog.get(1).contains("open plan"));
        assertFalse(sw.messageLog.get(1).contains("X-E2E"));
    }

    @Test
    public void theSignUpCarriesThePushTokenToTheSwitch() throws Exception {
        login(A, "alpha");
        // the token fetch the service starts, run as the system runs it, ends after the provider started
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FCMRegistrationIntentService.class.getName(), fetch.getComponent().getClassName());
        // Running the fetch's start command by hand is what writes the token to the preferences
        // awaited next.
        Robolectric.buildService(FCMRegistrationIntentService.class, fetch).create().startCommand(0, 1);
        await("the push token", () -> !app.getSharedPreferences("SalamDialer", 0).getString("gcm_registration_id", "").isEmpty());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("requesttype", "signup"));
        await("the sign-up at the switch", () -> sw.pushTokens.containsKey(A));
        assertEquals(app.getSharedPreferences("SalamDialer", 0).getString("gcm_registration_id", ""), sw.pushTokens.get(A));
    }

    @Test
    public void aLocationRequestFromAConfirmedContactIsAnsweredWithTheFix() throws Exception {
        login(A, "alpha");
        secondUser();
        // B agreed to show A the location a moment ago (the chat's confirm dialog stores this)
        ContentValues confirmed = new ContentValues();
        confirmed.put("number", A);
        confirmed.put("location_request_expire_time", System.currentTimeMillis());
        // The row stands for B's consent to show A the location; the reply below needs it.
        DataHelper.getInstance(app).writableDatabase.insert("location_request_table", null, confirmed);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.25);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix at latitude 1.5, longitude 2.25, dated now, with GPS enabled and the
        // permission granted, so the service can read a last known location.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = B;
        // The ask is addressed to B and names A inside the braces; the reply expected is
        // "location:{{1.5,2.25}}", built from the fix above.
        bag.phoneNumber = "askLocation:{{{" + A + "}}}";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoingmessage", bag.setType(1).build()));
        // B's answer goes out (and is kept as sent) through the service's provider, in this one
        // process A's own
        await("the location reply", () -> DatabaseUtils.queryNumEntries(DataHelper.getInstance(app).readableDatabase,
                "messages", "number = ? and messagecontent = ?", new String[]{A, "location:{{1.5,2.25}}"}) > 0);
    }

    @Test
    public void aClockChangeReadsTheServersTime() throws Exception {
        // The switch's clock runs an hour (3,600,000 ms) ahead of this one.
        sw.clockOffsetMillis = 3_600_000L;
        PrefsStore.putString("NTP_SERVER", "127.0.0.1");
        // Points the time lookup at the switch, on the port it listens on.
        PrefsStore.putInt("ntp_port", app.getSharedPreferences("SalamDialer", 0).getInt("switch_port", 0));
        login(A, "alpha");
        try {
            // A system clock change is what makes the app read the server's time; the wait allows
            // up to 10 s either side of the hour.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            await("the server's time", () -> Math.abs(UserSession.getTimeDifference() - 3_600_000L) < 10_000L);
        } finally {
            // The server-time difference is static in UserSession, so it is reset to zero for the
            // tests after this one.
            UserSession.setServerTime(System.currentTimeMillis());
        }
    }

    /** A, B and C on the switch; A makes them a group, as the group chat screen does. */
    private String groupOfThree() throws Exception {
        login(A, "alpha");
        secondUser();
        third = otherUser(C, "charlie");
        command(new Intent().putExtra("creategroup", new String[]{A + ";" + B + ";" + C, "Trip"}));
        await("the group", () -> query("select groupid from group_table where groupname = 'Trip'") != null);
        return query("select groupid from group_table where groupname = 'Trip'");
    }

    /** A's message to the group, once the members' delivery reports are in: its id. */
    private String sendToGroup(String group, String text, int reports) throws InterruptedException {
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.groupName = group;
        bag.phoneNumber = text;
        command(new Intent().putExtra("outgoinggroupmessage", bag.setType(1).build()));
        String[] callId = new String[1];
        await("the delivery reports", () -> (callId[0] = query("select callerid from messages where groupid = ?"
                + " and messagecontent = ?", group, text)) != null && String.valueOf(reports).equals(
                query("select count(*) from message_status_table where callerid = ?", callId[0])));
        return callId[0];
    }

    @Test
    public void aGroupMessageReachesEachMemberAndCountsThem() throws Exception {
        String group = groupOfThree();
        // The member list is stored as one ";"-joined string, in the order the command gave.
        assertEquals(A + ";" + B + ";" + C, query("select number from group_table where groupid = ?", group));
        String callId = sendToGroup(group, "bus at nine", 2);
        // Two members could receive it, B and C, since A is the sender.
        assertEquals("2", query("select eligibleCount from group_message_eligible_table where callerid = ?", callId));
        // Sorting by number first makes group_concat give "5550002,5550003" whatever order the
        // reports came in.
        assertEquals(B + "," + C, query("select group_concat(number) from (select number from message_status_table"
                + " where callerid = ? order by number)", callId));
    }

    @Test
    public void theGroupsBurnTimerGoesWithTheMessageWhichBurnsOnTime() throws Exception {
        String group = groupOfThree();
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("group_id", group)).setup();
        MessageActivity screen = chat.get();
        screen.findViewById(R.id.burnTimerButton).performClick();
        // the first choice: 5 s
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) screen.findViewById(R.id.messageInput)).setText("gone soon");
        screen.findViewById(R.id.sendButton).performClick();
        String sql = "select burn_timer_in_sec from messages where groupid = ? and messagecontent = 'gone soon'";
        await("the message with its timer", () -> "5000".equals(query(sql, group)));
        // the copy shown in the chat (this one process's database holds one row per message) starts its time
        await("the burn's time", () -> !"-1".equals(query("select burn__scheduled_timestamp from messages"
                + " where groupid = ? and messagecontent = 'gone soon'", group)));
        chat.pause().stop().destroy();
        // the burner's clock runs a second per step
        for (int i = 0; i < 100 && query(sql, group) != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        assertEquals(null, query(sql, group));
    }

    @Test
    public void aMemberTakenOutOfTheGroupIsNoLongerCounted() throws Exception {
        String group = groupOfThree();
        command(new Intent().putExtra("removegroupmember", new String[]{group, B}));
        // With B removed the member string becomes "5550001;5550003".
        await("B out of the group", () -> (A + ";" + C).equals(query("select number from group_table where groupid = ?", group)));
        // Only C is left to report, so one status row is awaited.
        String callId = sendToGroup(group, "bus at ten", 1);
        assertEquals("1", query("select eligibleCount from group_message_eligible_table where callerid = ?", callId));
        assertEquals(C, query("select group_concat(number) from message_status_table where callerid = ?", callId));
    }

    @Test
    public void aGroupRenamedByOneMemberIsRenamedWithANote() throws Exception {
        String group = groupOfThree();
        command(new Intent().putExtra("changegroupname", new String[]{group, "Holiday"}));
        // A's phone notes the new name; B's and C's, sharing this database, find it renamed already
        // and note the change under the same id, so the note's text depends on who came first
        await("the new name", () -> "Holiday".equals(query("select groupname from group_table where groupid = ?", group)));
        // Exactly one note, whatever its exact wording, since the note's text depends on which
        // phone handled the rename first.
        await("a note of the change", () -> query("select count(*) from messages where groupid = ? and number = 'system'"
                + " and messagecontent like 'You changed the group %'", group).equals("1"));
    }

    @Test
    public void aLongMessageGoesInPartsAndArrivesWhole() throws Exception {
        login(A, "alpha");
        secondUser();
        // more than one datagram holds
        String text = "0123456789".repeat(1000);
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = B;
        bag.phoneNumber = text;
        command(new Intent().putExtra("outgoingmessage", bag.setType(1).build()));
        await("the whole text at B", () -> text.equals(
                query("select messagecontent from messages where number = ? and messagetype = 1", A)));
        // A single incoming row shows the parts were joined into one message, not stored one per
        // part.
        assertEquals("1", query("select count(*) from messages where number = ? and messagetype = 1", A));
    }

    @Test
    public void aMessageSentWhileTheSwitchIsDownArrivesWhenItIsBack() throws Exception {
        login(A, "alpha");
        secondUser();
        // The switch stops after both users registered, so the send below has nothing to reach.
        sw.stop();
        String text = "sent while the switch restarted";
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = B;
        bag.phoneNumber = text;
        command(new Intent().putExtra("outgoingmessage", bag.setType(1).build()));
        // the service stores and sends it on the main looper: once the row is there, the send is lost
        String[] callId = new String[1];
        await("A's row", () -> (callId[0] = query("select callerid from messages where number = ? and messagecontent = ?", B, text)) != null);
        // Restarted on the port kept in the preferences, the one both providers were using.
        sw.start(app.getSharedPreferences("SalamDialer", 0).getInt("switch_port", 0));
        await("the text at B", () -> query("select callerid from messages where number = ? and messagetype = 1"
                + " and messagecontent = ?", A, text) != null);
        // B's row shares the caller id (one database for both phones): the report lands on it
        await("the delivery report", () -> "200".equals(query("select deliverystatus from messages where callerid = ?", callId[0])));
    }

    @Test
    public void aFileSentPeerToPeerArrivesWholeThroughTheSwitchRelay() throws Exception {
        login(A, "alpha");
        secondUser();
        byte[] bytes = new byte[3000];
        // A fixed seed gives the same 3,000 bytes each run.
        new java.util.Random(7).nextBytes(bytes);
        File file = new File(app.getFilesDir(), "photo.bin");
        Files.write(file.toPath(), bytes);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoingfile", new String[]{B, file.getPath()}));
        String[] path = new String[1];
        await("the file at B", () -> {
            try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery("select filepath from messages"
                    + " where number = ? and messagetype = 1 and deliverystatus = 200 and filepath like '%photo.bin'", new String[]{A})) {
                path[0] = c.moveToFirst() ? c.getString(0) : null;
            }
            return path[0] != null;
        });
        // B's copy is a new file, not the sender's; the next line shows its bytes match byte for
        // byte.
        assertFalse(path[0].equals(file.getPath()));
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(new File(path[0]).toPath())));
    }

    @Test
    public void aFileMessageUploadedByOneUserIsDownloadedByTheOther() throws Exception {
        ProfileApiStandIn http = new ProfileApiStandIn();
        http.addAccount(A, "alpha");
        // The file server's account for A, and its address in the preferences the app reads.
        app.getSharedPreferences("SalamDialer", 0).edit().putString("http_base_url", http.start()).commit();
        // media download on any network, storage allowed: the phone's settings
        app.getSharedPreferences("ACCOUNT_PREFERENCE" + A, 0).edit().putInt("MEDIA_ON_WIFI_DATASize", 1)
                .putBoolean("MEDIA_ON_WIFI_DATAIndex0", true).putInt("MEDIA_ON_MOBILE_DATASize", 1)
                .putBoolean("MEDIA_ON_MOBILE_DATAIndex0", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            login(A, "alpha");
            secondUser();
            File file = new File(app.getFilesDir(), "Report.pdf");
            Files.write(file.toPath(), "%PDF-1.4 the quarter's numbers".getBytes(StandardCharsets.UTF_8));
            MessageBag.MessageBuilder bag = MessageBag.builder();
            bag.senderName = B;
            // For "fileupload" the builder's messageText carries the path of the file to upload,
            // and "upload-1" is its caller id.
            bag.messageText = file.getPath();
            bag.callId = "upload-1";
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                    .putExtra("fileupload", bag.build()));
            // [number, group, caller id, path, content], as the chat row's retry sends it
            String[] row = new String[5];
            await("the file message at B", () -> {
                try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery("select callerid, filepath, messagecontent"
                        + " from messages where number = ? and messagetype = 1 and messagecontent like '%Report.pdf%'", new String[]{A})) {
                    row[3] = c.moveToFirst() ? c.getString(1) : null;
                    row[2] = row[3] == null ? null : c.getString(0);
                    row[4] = row[3] == null ? null : c.getString(2);
                }
                return row[3] != null;
            });
            File received = new File(row[3]);
            // "%PDF-1.4 the quarter's numbers" is 30 bytes in UTF-8, so a length of 30 means the
            // whole file arrived.
            await("the downloaded bytes", () -> received.length() == 30);
            assertEquals("%PDF-1.4 the quarter's numbers", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));

            // the user fetches it again after it was lost
            assertTrue(received.delete());
            row[0] = A;
            // Empty group field: the retry concerns a one-to-one chat with A.
            row[1] = "";
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                    .putExtra("filedownloadretry", row));
            // The file is checked only for being written again, not for its content.
            await("the file fetched again", () -> received.length() > 0);
        } finally {
            http.stop();
        }
    }

    @Test
    public void aPictureSentWithACaptionStaysInTheSendersChat() throws Exception {
        ProfileApiStandIn http = new ProfileApiStandIn();
        http.addAccount(A, "alpha");
        app.getSharedPreferences("SalamDialer", 0).edit().putString("http_base_url", http.start()).commit();
        // A's chat with C (not registered: A's row stays A's), and the confirmation its gallery pick opens
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", C));
        try {
            login(A, "alpha");
            chat.setup();
            File picture = new File(app.getFilesDir(), "sea.jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A 1440 by 960 picture saved as JPEG at quality 90, large enough that the upload
                // sends a scaled-down copy.
                Bitmap.createBitmap(1440, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MediaSendConfirmationActivity confirm = Robolectric.buildActivity(MediaSendConfirmationActivity.class,
                    new Intent(app, MediaSendConfirmationActivity.class).putExtra("filepath", picture.getPath())
                            .putExtra("username", C)).setup().get();
            ((EditText) confirm.findViewById(R.id.edit_text)).setText("at the sea");
            confirm.findViewById(R.id.imageButton).performClick();
            // the upload's row gives way to the message sent
            await("the sent picture in A's chat", () -> "1".equals(query("select count(*) from messages where number = ?", C))
                    && query("select messagecontent from messages where number = ?", C).startsWith("sendFILE:"));
            assertTrue(query("select messagecontent from messages where number = ?", C).contains("caption{{at the sea}}"));
            // the picture, scaled down for the upload, keeps its name on the file server
            assertTrue(query("select messagecontent from messages where number = ?", C).contains("_sea.jpg:"));
            // The row keeps the original picture's path, not the scaled copy's.
            assertEquals(picture.getPath(), query("select filepath from messages where number = ?", C));
            // the chat's row shows the picture's name and caption, not the message's wire text
            androidx.recyclerview.widget.RecyclerView rows = chat.get().findViewById(R.id.messageList);
            TextView[] row = new TextView[1];
            await("the row of the sent picture", () -> {
                // Robolectric does not lay out views on its own, so each poll measures and lays
                // out the list at 480 by 800 to create its rows.
                rows.measure(0, 0);
                rows.layout(0, 0, 480, 800);
                row[0] = rows.getChildCount() == 1 ? rows.getChildAt(0).findViewById(R.id.messageText) : null;
                return row[0] != null && row[0].getText().toString().contains("at the sea");
            });
            // The row shows the file's name, a line break, then the caption.
            assertEquals("sea.jpg\nat the sea", row[0].getText().toString());
        } finally {
            chat.pause().stop().destroy();
            http.stop();
        }
    }

    @Test
    public void aLongMessageThatFailedIsRetriedAndArrivesWhenTheFileServerIsBack() throws Exception {
        ProfileApiStandIn http = new ProfileApiStandIn();
        http.addAccount(A, "alpha");
        int port;
        // Binds a free port and closes it at once, so nothing listens there until the file server
        // starts on it.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the file server is down at first
        app.getSharedPreferences("SalamDialer", 0).edit().putString("http_base_url", "http://127.0.0.1:" + port).commit();
        try {
            login(A, "alpha");
            secondUser();
            // the row A's chat keeps for a long message (its text zipped) that could not be sent
            String text = "a long message, sent as a zipped file part while the servers were down";
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("number", B);
            row.put("messagetype", 0);
            row.put("callerid", "long-1");
            row.put("date", System.currentTimeMillis());
            row.put("received", System.currentTimeMillis());
            row.put("messagecontent", text);
            row.put("long_message", text);
            // The zipped copy of the text the retry sends as the file part; 404 is the delivery
            // status the retry picks up.
            row.put("filepath", com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper.writeTextToZip(app, "long-1", text));
            row.put("deliverystatus", 404);
            DataHelper.getInstance(app).writableDatabase.insert("messages", null, row);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                    .putExtra("start_retry_handler", true));
            String arrived = null;
            // the retry loop's clock runs a second per step; the server is back after a minute
            for (int i = 0; i < 4500 && arrived == null; i++) {
                if (i == 60) {
                    http.start(port);
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                Thread.sleep(20);
                // B's row comes as the zipped part and shows its text once the part is downloaded
                arrived = query("select messagecontent from messages where number = ? and messagetype = 1"
                        + " and messagecontent not like 'sendFILE:%'", A);
            }
            assertEquals(text, arrived);
            // the retry loop's group handler leaves a one-to-one row alone: no copy goes to an empty number
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                Thread.sleep(20);
            }
            // No row with an empty number appeared during those seconds.
            assertNull(query("select callerid from messages where number = ''"));
        } finally {
            http.stop();
        }
    }
}
