/*
 * Runs whole calls over real UDP on the loopback between A, the app's DialerService and
 * SIPProvider, and B, with C in one test, as SIP phones built by hand from DatagramSockets, all
 * registered at a SwitchStandIn. Set-up starts the switch on a free port, hands that port to
 * SwitchTests.start, creates the service, waits for its provider, sends login_request and
 * registers B with digest auth. Tear-down ends any call, destroys the service and closes every
 * socket. Tests drive A through command() broadcasts or clicks on its screens, play B with
 * request(), answer() and receive(), and check SIP text, RTP bytes, started activities and
 * call-log rows.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ContactPickerInCallProgressingActivity;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.XDialpadActivity;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.dialogues.UserOfflinePaidCallActivity;
import com.elvalio.itelmobiledialer.home.CallLogFragment;
import com.elvalio.itelmobiledialer.recharge.RechargeContainerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;
import com.elvalio.standin.ProfileApiStandIn;
import com.elvalio.stubs.BillingStandIn;
import com.elvalio.stubs.SwitchStandIn;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls between the app's user A (DialerService and its SIPProvider) and B, a plain SIP phone
 * written here, both registered at the switch stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class CallThroughSwitchTest {

    /**
     * These numbers are shared by the switch's users, the SIP URIs built below and the call-log
     * queries.
     */
    private static final String A = "5550001";
    private static final String B = "5550002";
    private static final String C = "5550003";
    /** A's microphone gives these 16-bit samples (little-endian), values that A-law keeps exactly... */
    private static final byte[] VOICE = {(byte) 0xf0, 0x03, 0x10, (byte) 0xfc, 0x08, 0x00, (byte) 0xf8, (byte) 0xff};
    /** ...and these are they in A-law (1008, -1008, 8, -8). */
    private static final byte[] ALAW = {(byte) 0xfa, 0x7a, (byte) 0xd5, 0x55};

    /**
     * The second argument of each User is the password that register(), and SwitchTests.start for
     * A, pass again for digest auth.
     */
    private final SwitchStandIn sw = new SwitchStandIn()
            .addUser(new SwitchStandIn.User(A, "alpha", "Ann"))
            .addUser(new SwitchStandIn.User(B, "bravo", "Bob"))
            .addUser(new SwitchStandIn.User(C, "charlie", "Cy"));
    private Application app;
    /**
     * Kept so stop() can destroy the service and logRowStarted() can reach the looper of its
     * handler.
     */
    private ServiceController<DialerService> controller;
    /**
     * B's signalling socket. Every send goes to switchAddress, and its 5 s timeout makes receive()
     * throw instead of hanging.
     */
    private DatagramSocket phoneB;
    /** B's media (RTP) port, which B's answers name in their SDP. */
    private DatagramSocket mediaB;
    /**
     * Where every SIP message from B and C is sent, built from the port the switch bound.
     */
    private InetSocketAddress switchAddress;

    @Before
    public void loginA() throws Exception {
        // Port 0 lets the switch bind any free port, which then feeds both switchAddress and the
        // app's settings.
        int port = sw.start(0);
        switchAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        // A has money on the switch, which the app asks for when A signs in
        sw.user(A).balance = "5.00";
        // The returned Application is the one every broadcast, preference and shadow below uses.
        app = SwitchTests.start(port, "username", A, "TEMP_PIN", "alpha");
        controller = Robolectric.buildService(DialerService.class).create();
        // login_request is sent only once the provider runs. A's registration is awaited before B
        // registers, so the switch knows both users before any call.
        await("the provider", () -> DialerService.sipProvider != null && DialerService.sipProvider.isRunning());
        command("login_request", "");
        await("A's registration", () -> SIPProvider.registered);
        phoneB = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        phoneB.setSoTimeout(5000);
        register(phoneB, B, "bravo");
        mediaB = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        mediaB.setSoTimeout(5000);
    }

    @After
    public void stop() throws Exception {
        // a call the test left up ends as the user ends it, so the next test starts without one
        command("rejectcall", "");
        // Destroying the service must clear the static DialerService.sipProvider, which the next
        // test's set-up waits to see set again.
        controller.destroy();
        await("the provider closed", () -> DialerService.sipProvider == null);
        phoneB.close();
        mediaB.close();
        // The microphone source is static in the shadow, so a source one test installed would
        // otherwise feed the next test.
        ShadowAudioRecord.clearSource();
        sw.stop();
    }

    @Test
    public void aCallIsPlacedAnsweredHeldAndEndedOnTheCallScreenAndLogged() throws Exception {
        // nanoTime keeps each Call-ID distinct, so a message left from another call cannot satisfy
        // contains(callId).
        String callId = "call-" + System.nanoTime();
        inviteA(callId);
        CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class,
                nextActivity(CallFrameGUIActivity.class)).setup().get();
        logRowStarted();
        // Accepting makes A answer B's INVITE with a 200 that carries B's Call-ID, relayed through
        // the switch.
        press(screen, R.id.callAccept);
        assertTrue(receiveB("SIP/2.0 200").contains(callId));
        await("the answer button gone", () -> screen.acceptButton.getVisibility() == View.GONE);

        press(screen, R.id.callHold);
        // This call is the only session, so iterator().next() reaches its RTP state.
        await("the call on hold", () -> SessionRegistry.getInstance().sessions.values().iterator().next().rtp.sendHoldFlag);
        // B is told by a re-INVITE with the hold offer, and answers it
        String reInvite = receiveB("INVITE");
        assertTrue(reInvite.contains("Call-ID: " + callId) && reInvite.contains("a=sendonly"));
        // answer() sends back the re-INVITE's own Via, From, To, Call-ID and CSeq, so the 200
        // matches that request.
        sendB(answer(reInvite, "200 OK"));

        press(screen, R.id.callEnd);
        assertTrue(receiveB("BYE").contains("Call-ID: " + callId));
        // An answered incoming call is logged with type 1. The other tests expect 2 for a missed
        // call and 3 for a call placed through the phone.
        assertEquals(1, logRows("select count(*) from log where number = ? and type = 1", B));
        // balance not used up and the rating prompt not turned off: the rating prompt follows
        Intent next = nextActivity(RateCallActivity.class);
        assertEquals(B, next.getStringExtra("number"));
    }

    @Test
    public void bHearsWhatAsMicrophoneGaveAndAPlaysWhatBSends() throws Exception {
        // Every read fills the buffer by cycling through VOICE, so each frame A sends encodes to
        // repeats of ALAW.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = VOICE[i % VOICE.length];
                }
                return size;
            }
        });
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            String invite = callB();
            // Bytes 12 to 15 are the first four payload bytes after the 12-byte RTP header of the
            // first A-law packet B gets.
            assertArrayEquals(ALAW, Arrays.copyOfRange(receiveMediaB(8), 12, 16));
            // B speaks to the media port of A's offer
            byte[] rtp = new byte[12 + 160];
            // This builds a 12-byte header with payload type 8 in its second byte, then 160
            // payload bytes. With i starting at 12, i % 4 begins at 0, so the payload is ALAW
            // repeated from its start.
            rtp[0] = (byte) 0x80;
            rtp[1] = 8;
            for (int i = 12; i < rtp.length; i++) {
                rtp[i] = ALAW[i % 4];
            }
            // The regex takes the digits after 'm=audio ' in A's INVITE, which is the port A
            // offered for its media.
            int portA = Integer.parseInt(invite.replaceAll("(?s).*m=audio (\\d+).*", "$1"));
            mediaB.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), portA));
            await("A playing B's voice", () -> !played.isEmpty());
            // A decodes B's A-law into the first buffer its speaker plays, and that buffer must
            // begin with VOICE.
            assertArrayEquals(VOICE, Arrays.copyOf(played.get(0), VOICE.length));
        } finally {
            // The listener list is static, so the listener is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    @Test
    public void muteOnTheCallScreenStopsTheVoiceSent() throws Exception {
        callB();
        CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class,
                nextActivity(CallFrameGUIActivity.class)).setup().get();
        // One packet first shows voice was flowing before mute.
        receiveMediaB(8);
        press(screen, R.id.callMute);
        // what was sent before drains at once, then nothing comes
        mediaB.setSoTimeout(300);
        long end = System.currentTimeMillis() + 3000;
        try {
            while (System.currentTimeMillis() < end) {
                receiveMediaB(8);
            }
            fail("voice still sent while muted");
        } catch (SocketTimeoutException silent) {
            // muted
        }
    }

    @Test
    public void aKeyOfTheCallScreensPadReachesBAsATelephoneEvent() throws Exception {
        callB();
        CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class,
                nextActivity(CallFrameGUIActivity.class)).setup().get();
        // Two getParent() steps up from the end button reach the screen's container, whose last
        // child is the key pad.
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.callEnd).getParent().getParent();
        // the key pad under the buttons: 1 2 3 / 4 5 6 / ...
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Type 101 is the telephone-event type B's answer offers. Byte 12, the first after the
        // header, carries the event, 5 for the key pressed.
        assertEquals(5, receiveMediaB(101)[12]);
    }

    @Test
    public void aPlacedCallTransferredToCMakesCRing() throws Exception {
        DatagramSocket phoneC = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        try {
            phoneC.setSoTimeout(5000);
            register(phoneC, C, "charlie");
            // C is in A's phone book
            MatrixCursor book = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
            book.addRow(new Object[]{C, "Cy", "lk3", "3", 0, null});
            DataHelper.getInstance(app).syncContacts(book);
            callB();
            CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class,
                    nextActivity(CallFrameGUIActivity.class)).setup().get();
            press(screen, R.id.callTransfer);
            ContactPickerInCallProgressingActivity picker = Robolectric.buildActivity(ContactPickerInCallProgressingActivity.class,
                    nextActivity(ContactPickerInCallProgressingActivity.class)).setup().get();
            RecyclerView[] list = new RecyclerView[1];
            // The list is looked up again on every poll, because the fragment's view and adapter
            // may not exist yet. The wait ends when it holds exactly one row, C.
            await("C in the picker", () -> {
                list[0] = picker.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.rv);
                return list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 1;
            });
            // Measuring the list and laying it out at 1080 by 1920 makes it bind a view holder.
            // Without that, findViewHolderForAdapterPosition(0) returns null.
            list[0].measure(0, 0);
            list[0].layout(0, 0, 1080, 1920);
            list[0].findViewHolderForAdapterPosition(0).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the switch calls C for B, the other party of the call
            assertTrue(receive(phoneC, "INVITE").contains("From: <sip:" + B + "@"));
        } finally {
            phoneC.close();
        }
    }

    @Test
    public void aCallThatUsedUpTheBalanceEndsWithTheTopUpOffer() throws Exception {
        // the switch's figure has run out; A's next sign-in asks for it
        sw.user(A).balance = "0";
        command("login_request", "");
        // The wait lasts until the session shows the new figure, so the call below starts with a
        // balance of 0.
        await("A's balance of 0 from the switch", () -> "0".equals(UserSession.getBalance()));
        String invite = callB();
        logRowStarted();
        // B hangs up
        sendB(request("BYE", A, header(invite, "Call-ID"), 2, "", ""));
        Intent offer = nextActivity(CallFinishedDialogLowBalance.class);
        Robolectric.buildActivity(CallFinishedDialogLowBalance.class, offer).setup().get()
                .findViewById(R.id.buttonCallBack).performClick();
        Intent home = nextActivity(DashboardActivity.class);
        assertTrue(home.hasExtra("show_topup"));
        Robolectric.buildActivity(DashboardActivity.class, home).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("option_code", nextActivity(RechargeContainerActivity.class).getStringExtra("recharge_option"));
    }

    @Test
    public void aPhoneCallDuringTheCallIsDetected() throws Exception {
        callB();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // Setting the shadow's call state informs the registered phone-state listeners, whose
        // callbacks run when the main looper is idled.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DialerService.isInCall && SIPProvider.gsmCallActive);
        // Cleared first, so the last assertion shows that going IDLE turns it back on.
        DialerService.allowCallIntercept = false;
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DialerService.isInCall || SIPProvider.gsmCallActive);
        // the phone's next call abroad is offered through the app again
        assertTrue(DialerService.allowCallIntercept);
    }

    @Test
    public void aRecordingMadeOnTheCallScreenIsKeptWithTheCallLogRow() throws Exception {
        callB();
        CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class,
                nextActivity(CallFrameGUIActivity.class)).setup().get();
        // The row is started before recording, so the query at the end finds the path on this
        // call's row.
        logRowStarted();
        press(screen, R.id.callRecord);
        String path = SIPProvider.currentCall.recordingPath;
        assertTrue(SIPProvider.recordingEnabled && new java.io.File(path).exists());
        // A second press on the same button turns recording off.
        press(screen, R.id.callRecord);
        assertFalse(SIPProvider.recordingEnabled);
        press(screen, R.id.callEnd);
        assertEquals(1, logRows("select count(*) from log where record_file_path = ?", path));
    }

    @Test
    public void aCallSetToGoThroughThePhoneIsDialledByThePhone() throws Exception {
        // Both the wifion and gon preferences hold their call-through option ids, so startcall
        // hands the call to the phone's dialler.
        app.getSharedPreferences("SalamDialer", 0).edit().putInt("wifion", R.id.wifi_on_call_through)
                .putInt("gon", R.id.g_on_call_through).commit();
        command("startcall", B);
        Intent[] dial = new Intent[1];
        // the phone's dialler opens 300 ms after the outgoing-call broadcast
        await("the phone's dialler", () -> {
            // Each poll moves the main looper's clock on 100 ms, so the 300 ms delay is passed
            // within a few rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dial[0] = shadowOf(app).getNextStartedActivity();
            return dial[0] != null;
        });
        assertEquals(Intent.ACTION_CALL, dial[0].getAction());
        // The data string is the message shown if the check fails.
        assertTrue(dial[0].getDataString(), dial[0].getDataString().startsWith("tel:") && dial[0].getDataString().endsWith(B));
        assertEquals(1, logRows("select count(*) from log where number = ? and type = 3", B));
    }

    @Test
    public void aCallToAnUnknownNumberShowsInvalidNumber() throws Exception {
        // 5559999 is not one of the switch's users.
        command("startcall", "5559999");
        Intent error = nextActivity(DialogActivity.class);
        assertEquals(DialogActivity.DialogType.INVALID_NUMBER, error.getSerializableExtra("KEY_DIALOG_TYPE"));
    }

    @Test
    public void aRefusalForBalanceShowsInsufficientBalance() throws Exception {
        command("startcall", B);
        // the operator's side refuses the call, naming the reason
        sendB(answer(receiveB("INVITE"), "403 Forbidden\r\nReason: SIP;cause=403;text=\"Client  balance is Zero or Negative\""));
        Intent error = nextActivity(DialogActivity.class);
        assertEquals(DialogActivity.DialogType.INSUFFICIENT_BALANCE, error.getSerializableExtra("KEY_DIALOG_TYPE"));
    }

    @Test
    public void aPaidCallConfirmedOnTheOfflinePromptIsPlacedAsPaid() throws Exception {
        Robolectric.buildActivity(UserOfflinePaidCallActivity.class, new Intent(app, UserOfflinePaidCallActivity.class)
                .putExtra("callingNumber", B).putExtra("rate", "0.05")).setup().get().findViewById(R.id.yesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt's yes sends B an INVITE that carries the paid-call header.
        assertTrue(receiveB("INVITE").contains("X-Paid-Call: 1"));
        assertTrue(nextActivity(CallFrameGUIActivity.class).getBooleanExtra("is_paid_call", false));
    }

    @Test
    public void aMissedCallRaisesTheDashboardBadge() throws Exception {
        // as at process start: an earlier test may have left a call log screen resumed
        CallLogFragment.isShowing = false;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        String callId = "missed-" + System.nanoTime();
        inviteA(callId);
        // A CANCEL carries the same CSeq number as the INVITE it cancels, here 1, as inviteA sent
        // it.
        sendB(request("CANCEL", A, callId, 1, "", ""));
        // Tab 1 is the calls tab, and its custom view holds the badge.
        View calls = ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(1).getCustomView();
        TextView badge = calls.findViewById(R.id.tabBadge);
        await("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals(1, logRows("select count(*) from log where number = ? and type = 2", B));
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredFromItsNotification() throws Exception {
        // the dashboard reached: the user is ready for notifications
        Robolectric.buildActivity(DashboardActivity.class).setup();
        String callId = "in-" + System.nanoTime();
        inviteA(callId);
        await("the ringing", () -> RingtoneDefaults.isRinging);
        nextActivity(CallFrameGUIActivity.class);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // the notification follows the call screen after 1.5 s
        await("the notification", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return notifications.getNotification(40006) != null;
        });
        // Action 1 is the answer action, as its title check confirms. The saved intent of its
        // PendingIntent opens the call screen the way a tap would.
        Notification.Action answer = notifications.getNotification(40006).actions[1];
        assertEquals(app.getString(R.string.answer_button), answer.title.toString());
        Robolectric.buildActivity(CallFrameGUIActivity.class, shadowOf(answer.actionIntent).getSavedIntent()).setup();
        assertTrue(receiveB("SIP/2.0 200").contains(callId));
        // Answering must also stop the ringtone the incoming INVITE started.
        await("the ringing stopped", () -> !RingtoneDefaults.isRinging);
    }

    @Test
    public void theDialPadShowsTheRateAndPlacesTheCall() throws Exception {
        // A separate ProfileApiStandIn for this test, with a rate for prefix 555, which B's number
        // starts with. It is stopped in finally.
        ProfileApiStandIn api = new ProfileApiStandIn(new BillingStandIn());
        try {
            api.addPrefixRate("555", "0.05");
            DialerService.baseUrl = api.start();
            XDialpadActivity pad = Robolectric.buildActivity(XDialpadActivity.class).setup().get();
            TableLayout keys = pad.findViewById(R.id.tableLayout);
            // Each digit of B is typed by scanning every row for the key whose textNumber shows
            // that digit.
            for (char digit : B.toCharArray()) {
                for (int r = 0; r < keys.getChildCount(); r++) {
                    TableRow row = (TableRow) keys.getChildAt(r);
                    for (int c = 0; c < row.getChildCount(); c++) {
                        View key = row.getChildAt(c);
                        if (((TextView) key.findViewById(R.id.textNumber)).getText().toString().equals(String.valueOf(digit))) {
                            key.performClick();
                        }
                    }
                }
            }
            // 0.05 a minute is shown in cents
            TextView rate = XDialpadActivity.ratePopupWindow.getContentView().findViewById(R.id.rate);
            await("the rate", () -> "5.00".equals(rate.getText().toString()));
            pad.findViewById(R.id.imageButtonCall).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(receiveB("INVITE").startsWith("INVITE sip:" + B + "@"));
        } finally {
            api.stop();
        }
    }

    // ---- A's side -------------------------------------------------------------------------

    private void command(String key, String value) {
        // The service takes commands as local broadcasts on this action: the extra's key names the
        // command and its value is the argument. Idling the main looper delivers it before
        // command() returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user presses a button of the call screen; its command reaches the service. */
    private static void press(CallFrameGUIActivity screen, int button) {
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A calls B, who answers at once; returns the INVITE B got. */
    private String callB() throws Exception {
        command("startcall", B);
        String invite = receiveB("INVITE");
        // This SDP sends B's media to mediaB's port and offers payload types 8 and 101, which the
        // media tests rely on.
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                + mediaB.getLocalPort() + " RTP/AVP 8 101\r\n";
        // answer() builds a 200 with no body. The replace swaps its empty Content-Length for the
        // SDP's type, length and body; sdp.length() equals its byte count because the SDP is
        // ASCII.
        sendB(answer(invite, "200 OK").replace("Content-Length: 0\r\n\r\n", "Content-Type: application/sdp\r\n"
                + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp));
        // Returns only once A's provider reports 200 OK, so callers can use the call straight
        // away.
        await("the call connected", () -> SIPProvider.callState == com.elvalio.itelmobiledialer.util.CallState._200_OK);
        return invite;
    }

    /** The service starts a call's log row 1.5 s after the call screen, on its own thread. */
    private void logRowStarted() {
        // Moving the clock on 2 s passes the 1.5 s delay, then the service handler's looper is
        // idled to run the row's insert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(controller.get().handler.getLooper()).idle();
    }

    /**
     * Drains started activities until one of the given class appears and drops the others. A test
     * can therefore wait for a later screen without reading the earlier ones. The match is passed
     * out through a one-element array.
     */
    private Intent nextActivity(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private int logRows(String sql, String number) {
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(sql, new String[]{number})) {
            // A count query gives one row; 0 is returned if it gives none.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }


    // ---- B, a plain SIP phone ---------------------------------------------------------------

    /** B calls A, and the switch relays A's ringing. */
    private void inviteA(String callId) throws Exception {
        // CSeq 1 is this INVITE's number, which the missed-call test's CANCEL repeats.
        sendB(request("INVITE", A, callId, 1, "Content-Type: application/sdp\r\n",
                "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\n"));
        assertTrue(receiveB("SIP/2.0 180").contains(callId));
    }

    /** A plain phone (B, or C) registers at the switch. */
    private void register(DatagramSocket phone, String number, String password) throws Exception {
        // The first REGISTER is answered 401 with a nonce. The second repeats it with CSeq 2 and a
        // digest: the MD5 of HA1 (number:switch:password), the nonce and HA2
        // (REGISTER:sip:switch), each in lowercase hex.
        send(phone, request(phone, number, "REGISTER", "switch", "reg-" + number, 1, "", ""));
        String challenge = receive(phone, "SIP/2.0 401");
        // The regex keeps the quoted value after nonce=, with (?s) letting it span the message's
        // lines.
        String nonce = challenge.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
        String uri = "sip:switch";
        String response = md5(md5(number + ":switch:" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        send(phone, request(phone, number, "REGISTER", "switch", "reg-" + number, 2, "Authorization: Digest username=\""
                + number + "\", realm=\"switch\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response
                + "\"\r\nExpires: 60\r\n", ""));
        receive(phone, "SIP/2.0 200");
    }

    private String request(String method, String to, String callId, int cseq, String extra, String body) {
        return request(phoneB, B, method, to, callId, cseq, extra, body);
    }

    private static String request(DatagramSocket phone, String self, String method, String to, String callId, int cseq,
                                  String extra, String body) {
        // A 'to' of switch addresses the registrar itself, as for REGISTER, whose To then names
        // the phone's own address. Any other 'to' is a user at the switch.
        String target = "switch".equals(to) ? "sip:switch" : "sip:" + to + "@switch";
        // The Via branch is z9hG4bK plus the CSeq, the From tag is always b, and Content-Length
        // counts the body's UTF-8 bytes.
        return method + " " + target + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + phone.getLocalPort() + ";branch=z9hG4bK" + cseq + "\r\n"
                + "From: <sip:" + self + "@switch>;tag=b\r\n"
                + "To: <" + ("switch".equals(to) ? "sip:" + self + "@switch" : target) + ">\r\n"
                + "Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + self + "@127.0.0.1:" + phone.getLocalPort() + ">\r\n" + extra
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** B's answer to a request: its Via, From, To, Call-ID and CSeq sent back. */
    private static String answer(String request, String status) {
        StringBuilder r = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String h : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            // A tag b is added to To, the tag B puts on its side of the dialog.
            r.append(h).append(": ").append(header(request, h)).append("To".equals(h) ? ";tag=b" : "").append("\r\n");
        }
        return r.append("Content-Length: 0\r\n\r\n").toString();
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            // Matches the name and its colon case-insensitively at the start of a line, so Via
            // does not match a longer header name. The first match wins, and a missing header
            // gives an empty string.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    private void sendB(String text) throws Exception {
        send(phoneB, text);
    }

    private void send(DatagramSocket phone, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        phone.send(new DatagramPacket(b, b.length, switchAddress));
    }

    private String receiveB(String start) throws Exception {
        return receive(phoneB, start);
    }

    /** The next message to the phone that starts with {@code start}; others (NOTIFY, ACK...) pass by. */
    private static String receive(DatagramSocket phone, String start) throws Exception {
        byte[] buf = new byte[8192];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // Blocks up to the socket's timeout, after which SocketTimeoutException ends the wait
            // and fails the caller.
            phone.receive(p);
            String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
            if (text.startsWith(start)) {
                return text;
            }
        }
    }

    /** The next RTP packet of this payload type at B's media port, within 5 s; the others pass by. */
    private byte[] receiveMediaB(int payloadType) throws Exception {
        byte[] buf = new byte[2048];
        // The 5 s deadline is checked only between packets, so each receive can still wait for the
        // socket's own timeout.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            mediaB.receive(p);
            // The low 7 bits of byte 1 of an RTP header are the payload type; the top bit is the
            // marker.
            if ((buf[1] & 0x7f) == payloadType) {
                return Arrays.copyOf(buf, p.getLength());
            }
        }
        throw new SocketTimeoutException("no RTP of payload type " + payloadType);
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, the form
            // digest auth compares.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
