/*
 * Drives DialerService through the same local broadcasts its screens send, against a SwitchStandIn
 * that knows users A and B, and checks each job three ways: in the switch's own records, in the
 * app's tables, and in the answers the service broadcasts back. Before each test, A's balance is
 * set on the switch and the app is pointed at the switch's port with A's credentials. The answer
 * receiver is registered before the service is created, and the setup waits until both sides see A
 * registered. Answers come back on other threads, so every check polls through SwitchTests.await.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.stubs.SwitchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The screens' commands to DialerService (SMS, block, call forwarding, balance, exit) against the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwitchJobsTest {

    private static final String A = "5550001";
    private static final String B = "5550002";

    /**
     * A fresh switch with both users for each test instance; the "alpha" given to A here is the
     * same value the app's password setting gets in startSwitchAndService.
     */
    private final SwitchStandIn sw = new SwitchStandIn()
            .addUser(new SwitchStandIn.User(A, "alpha", "Ann"))
            .addUser(new SwitchStandIn.User(B, "bravo", "Bob"));
    /** What the service broadcast to the screens: extra name -> value. */
    private final Map<String, String> heard = new ConcurrentHashMap<>();
    private Application app;
    private ServiceController<DialerService> controller;
    /**
     * Copies every extra of each matching broadcast into heard as a string, so a later answer with
     * the same extra name overwrites the earlier one.
     */
    private final BroadcastReceiver screens = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (String key : intent.getExtras().keySet()) {
                heard.put(key, String.valueOf(intent.getExtras().get(key)));
            }
        }
    };

    /**
     * The receiver is registered before the service exists so that no early answer is lost, and
     * tests may only send commands once the registration wait has passed.
     */
    @Before
    public void startSwitchAndService() throws Exception {
        sw.user(A).balance = "12.50";
        app = SwitchTests.start(sw.start(0), "username", A, "password", "alpha");
        // Only the dialpad action and the three call-forwarding actions reach heard; other service
        // broadcasts are not recorded.
        IntentFilter f = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
        f.addAction("CALL_FORWARDING_QUERY_ACTION");
        f.addAction("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
        f.addAction("CALL_FORWARDING_DISABLE_ACTION");
        LocalBroadcastManager.getInstance(app).registerReceiver(screens, f);
        controller = Robolectric.buildService(DialerService.class).create();
        // Both conditions are needed: the switch has seen A's registration and the app-side flag
        // is set.
        await("A's registration", () -> sw.isRegistered(A) && SIPProvider.registered);
    }

    /**
     * The null check covers a setup that failed before the service was built. Waiting for
     * sipProvider to clear lets the service finish shutting down while the switch is still up;
     * only then is the switch stopped.
     */
    @After
    public void stop() throws InterruptedException {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(screens);
        if (controller != null) {
            controller.destroy();
            await("the provider closed", () -> DialerService.sipProvider == null);
        }
        sw.stop();
    }


    /**
     * The job is chosen by which extra the intent carries; setAction sets the action on the same
     * intent, which is what gets sent.
     */
    private void command(Intent extras) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                extras.setAction("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    /**
     * Returns the first column of the first row, or null when nothing matches, so it can be polled
     * both for a row appearing and for a row going away.
     */
    private String one(String sql, String arg) {
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Waits for B's messagetype 3 row to reach delivery status "200", then checks that the switch
     * logged the text as "number:text".
     */
    @Test
    public void anSmsSentThroughTheServerIsMarkedDelivered() throws Exception {
        command(new Intent().putExtra("sendsms", "").putExtra("to1", new String[]{B}).putExtra("compose", "hello sms"));
        String sql = "select deliverystatus from messages where number = ? and messagetype = 3";
        await("the SMS reply", () -> "200".equals(one(sql, B)));
        assertEquals(B + ":hello sms", sw.smsLog.get(0));
    }

    /**
     * The switch's blocked set for A is only checked after the table has changed, for both the
     * block and the unblock.
     */
    @Test
    public void blockAndUnblockReachTheSwitchAndTheBlockTable() throws Exception {
        String sql = "select number from block where number = ?";
        BlockContactManager.BlockActions.sendBlockBroadcast(app, B);
        await("the block row", () -> B.equals(one(sql, B)));
        assertTrue(sw.user(A).blocked.contains(B));
        BlockContactManager.BlockActions.sendUnblockBroadcast(app, B);
        await("the block row removed", () -> one(sql, B) == null);
        assertFalse(sw.user(A).blocked.contains(B));
    }

    /**
     * remove() clears the add answer, so the query's wait is for a fresh answer carrying B back
     * from the switch rather than for the stale entry.
     */
    @Test
    public void callForwardingIsSetQueriedAndDisabled() throws Exception {
        command(new Intent().putExtra("call_forwarding_add_or_change_request", B));
        await("the add answer", () -> heard.containsKey("call_forwarding_number"));
        assertEquals(B, heard.remove("call_forwarding_number"));
        command(new Intent().putExtra("call_forwarding_query_request", ""));
        await("the query answer", () -> heard.containsKey("call_forwarding_number"));
        assertEquals(B, heard.get("call_forwarding_number"));
        command(new Intent().putExtra("call_forwarding_disable_request", ""));
        await("the disable answer", () -> heard.containsKey("call_forwarding_disable_status"));
        assertEquals("200", heard.get("call_forwarding_disable_status"));
    }

    /**
     * The subtitle is formatted from the "12.50" set in setup. The profile screen is built from
     * the intent the menu click started, and its text is read without waiting.
     */
    @Test
    public void theBalanceOfTheSwitchIsShownOnTheDashboardAndMyProfile() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        await("the balance in the action bar", () -> dashboard.getSupportActionBar().getSubtitle() != null);
        assertEquals(app.getString(R.string.balance_subtitle, "12.50"), dashboard.getSupportActionBar().getSubtitle().toString());
        shadowOf(dashboard).clickMenuItem(R.id.menuMyProfile);
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        assertEquals("$12.50", ((TextView) profile.findViewById(R.id.tvAccountBalance)).getText().toString());
    }

    /**
     * Exit alone must clear the provider, turn SIPProvider.registered off and stop the service
     * itself; stop() then finds sipProvider already null.
     */
    @Test
    public void exitStopsTheServiceAndTheProvider() throws Exception {
        command(new Intent().putExtra("exit", ""));
        await("the provider closed", () -> DialerService.sipProvider == null);
        assertFalse(SIPProvider.registered);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
