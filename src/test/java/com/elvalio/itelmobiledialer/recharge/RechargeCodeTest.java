/*
 * Runs a code recharge end to end against the shared ProfileApiStandIn. The test seeds an account
 * holding 2.00 and a code worth 7.50, puts that account in the session, and points
 * DialerService.baseUrl at the server. RechargeContainerActivity, opened with the option_code
 * extra, submits the code. The server's balance is polled until it reads 9.50, then
 * ReportActivity's list is polled until it holds one row showing 7.50 of type card.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.standin.ProfileApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A recharge code the server holds raises the balance once, and the recharge shows in the report. */
@RunWith(RobolectricTestRunner.class)
public class RechargeCodeTest {

    @Test
    public void codeRaisesTheBalanceAndShowsInTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        ProfileApiStandIn server = ProfileApiStandIn.shared();
        DialerService.baseUrl = ProfileApiStandIn.sharedUrl();
        server.addAccount("994502001", "pw2001", "2.00");
        server.addRechargeCode("7788990011", "7.50");
        UserSession.setUsername("994502001");
        UserSession.setPassword("pw2001");

        Activity recharge = Robolectric.buildActivity(RechargeContainerActivity.class,
                new Intent(app, RechargeContainerActivity.class).putExtra("recharge_option", "option_code")).setup().get();
        ((EditText) recharge.findViewById(R.id.recharge_code)).setText("7788990011");
        recharge.findViewById(R.id.recharge_code_button).performClick();
        // 2.00 plus 7.50 makes 9.50. The figure is read from the server rather than the app, so it
        // shows the code was spent there.
        waitFor(() -> "9.50".equals(server.balance("994502001")));

        Activity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        RecyclerView list = report.findViewById(R.id.recycler_view);
        // The report loads its rows in the background, so the list's child count is polled rather
        // than read once.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("7.50", ((TextView) list.getChildAt(0).findViewById(R.id.amount)).getText().toString());
        assertEquals("card", ((TextView) list.getChildAt(0).findViewById(R.id.rechargeType)).getText().toString());
    }

    /**
     * Allows up to 100 rounds. Each round runs the main-looper tasks due within the next 100 ms,
     * then sleeps 50 ms so network threads can reply. The condition is asserted once more at the
     * end, so running out of rounds fails the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
