package com.elvalio.itelmobiledialer.newMessaging;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.stubs.SwitchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;

/**
 * A quoted reply typed by A goes from DialerService through IMMessageProcessor and the switch
 * stand-in to B, who stores it with its quote;
 * B's seen report, relayed back to A, marks the message seen. (Both phones share this process's
 * database, where a message is one row by its call id.)
 */
@RunWith(RobolectricTestRunner.class)
public class QuotedMessageTest {
    private static final String A = "5550011";
    private static final String B = "5550012";

    private final SwitchStandIn sw = new SwitchStandIn()
            .addUser(new SwitchStandIn.User(A, "alpha", "Ann"))
            .addUser(new SwitchStandIn.User(B, "bravo", "Bob"));
    private Application app;
    private SIPProvider second;
    private ServiceController<DialerService> controller;

    @Before
    public void startSwitchAndService() throws Exception {
        app = SwitchTests.start(sw.start(0), "username", A, "TEMP_PIN", "alpha");
        // the in-app popup would be posted to the main looper after the test has ended
        PrefsStore.putBoolean("POPUP_NOTIFICATION", false);
        controller = Robolectric.buildService(DialerService.class).create();
        await("the provider", () -> DialerService.sipProvider != null && DialerService.sipProvider.isRunning());
        // what the login screen's "login_request" command runs
        new Thread(DialerService.sipProvider.loginTask).start();
        await("A's registration", () -> sw.isRegistered(A));
        // A's login saves its password on the provider's thread: it must land before B's is written
        await("A's login saved", () -> "alpha".equals(app.getSharedPreferences("SalamDialer", 0).getString("password", null)));
        // B is a second phone: a provider of its own, registered under B
        app.getSharedPreferences("SalamDialer", 0).edit().putString("username", B).putString("password", "bravo").commit();
        Constructor<SIPProvider> c = SIPProvider.class.getDeclaredConstructor(DialerService.class);
        c.setAccessible(true);
        second = c.newInstance(DialerService.instance);
        // one REGISTER only: a second one racing it would answer a stale challenge
        SIPProvider.autoRegister = false;
        second.start();
        second.sendRegistration(60);
        await("B's registration", () -> sw.isRegistered(B));
        // this phone stays A's
        app.getSharedPreferences("SalamDialer", 0).edit().putString("username", A).commit();
    }

    @After
    public void stop() throws InterruptedException {
        controller.destroy();
        await("the provider closed", () -> DialerService.sipProvider == null);
        if (second != null) {
            second.stop(false);
        }
        sw.stop();
        SIPProvider.autoRegister = true;
    }


    private String column(String column, String where, String... args) {
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                "select " + column + " from messages where " + where, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void quotedReplyArrivesWithItsQuoteAndIsReportedSeen() throws Exception {
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = B;
        bag.phoneNumber = "yes, at noon";
        bag.fileName = "lunch?";
        bag.type = B;
        bag.filePath = "question-1";
        bag.callId = "reply-1";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE", bag.build()));

        String received = "number = ? and messagetype = 1 and callerid = ?";
        await("the reply at B", () -> column("messagecontent", received, A, "reply-1") != null);
        assertEquals("yes, at noon", column("messagecontent", received, A, "reply-1"));
        assertEquals("lunch?", column("quote_preview_content", received, A, "reply-1"));
        assertEquals(B, column("quote_from_user", received, A, "reply-1"));

        // what B's chat screen asks when it shows the reply (DialerService.sendSeen on B's phone)
        second.sendStatus(A, "reply-1", false, Message.MessageType.IM_SEEN_SEND, Message.MessageStatus.IM_SEND_SEEN);
        await("the seen report", () -> "3210".equals(column("deliverystatus", received, A, "reply-1")));
    }
}
