package com.elvalio.itelmobiledialer.newMessaging;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.MessageStatusDetailsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.stubs.SwitchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;

/**
 * A's chat with B and C on the switch stand-in: a quoted reply typed by A goes from DialerService
 * through IMMessageProcessor and the switch to B, who stores it with its quote; B's seen report,
 * relayed back to A, marks the message seen, which its info screen shows. A's own edits stay in
 * A's chat. (Both phones share this process's database, where a message is one row by its
 * call id: B's copy takes the place of A's row; C is not registered, so A's rows stay.)
 */
@RunWith(RobolectricTestRunner.class)
public class QuotedMessageTest {
    private static final String A = "5550011";
    private static final String B = "5550012";
    /** A user of the switch who is not registered: A's messages to C stay A's. */
    private static final String C = "5550013";

    private final SwitchStandIn sw = new SwitchStandIn()
            .addUser(new SwitchStandIn.User(A, "alpha", "Ann"))
            .addUser(new SwitchStandIn.User(B, "bravo", "Bob"))
            .addUser(new SwitchStandIn.User(C, "charlie", "Cat"));
    private Application app;
    private SIPProvider second;
    private ServiceController<DialerService> controller;
    private ActivityController<MessageActivity> chat;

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
        if (chat != null) {
            chat.pause().stop().destroy();
        }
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

    /** A's chat with a number, opened as the chat list opens it. */
    private MessageActivity chat(String number) throws InterruptedException {
        chat = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number)).setup();
        return chat.get();
    }

    /** Waits for the chat's first row, long-presses it and presses a button of the selection bar. */
    private void select(MessageActivity screen, int button) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.messageList);
        await("the chat's row", () -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        screen.findViewById(button).performClick();
    }

    private void type(MessageActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.messageInput)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void quotedReplyArrivesWithItsQuoteAndIsReportedSeen() throws Exception {
        second.sendMessage(A, "lunch?", false, 0, "question-1");
        MessageActivity screen = chat(B);
        select(screen, R.id.actionQuote);
        type(screen, "yes, at noon");

        String received = "number = ? and messagetype = 1 and messagecontent = ?";
        await("the reply at B", () -> column("callerid", received, A, "yes, at noon") != null);
        String reply = column("callerid", received, A, "yes, at noon");
        assertEquals("lunch?", column("quote_preview_content", received, A, "yes, at noon"));
        assertEquals("question-1", column("qcid", received, A, "yes, at noon"));
        assertEquals(B, column("quote_from_user", received, A, "yes, at noon"));

        // what B's chat screen asks when it shows the reply (DialerService.sendSeen on B's phone)
        second.sendStatus(A, reply, false, Message.MessageType.IM_SEEN_SEND, Message.MessageStatus.IM_SEND_SEEN);
        await("the seen report", () -> "3210".equals(column("deliverystatus", "callerid = ?", reply)));
        // the info screen A's chat opens for its message
        MessageStatusDetailsActivity info = Robolectric.buildActivity(MessageStatusDetailsActivity.class,
                new Intent(app, MessageStatusDetailsActivity.class).putExtra("KEY_CALL_ID", reply)).setup().get();
        String pending = app.getString(R.string.pending);
        assertNotEquals(pending, ((TextView) info.findViewById(R.id.tvDeliveredTime)).getText().toString());
        assertNotEquals(pending, ((TextView) info.findViewById(R.id.tvSeenTime)).getText().toString());
    }

    @Test
    public void anEditedMessageTakesItsNewTextInTheSendersChat() throws Exception {
        MessageActivity screen = chat(C);
        type(screen, "see you at five");
        select(screen, R.id.actionEdit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialogInput)).setText("see you at six");
        edit.findViewById(R.id.dialogPositive).performClick();
        await("the edit in A's row", () -> "see you at six".equals(column("messagecontent", "number = ?", C)));
        assertEquals("1", column("editcount", "number = ?", C));
    }
}
