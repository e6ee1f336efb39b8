/*
 * Sends one payment through PaymentClient to a BillingStandIn started fresh for each test, and
 * checks both ends. setUp stores the billing's address as the payments_url preference in
 * SalamDialer before any request is made. The test waits for either callback, parses the success
 * reply, and looks up its ref_no in the billing's own records. tearDown stops the billing so the
 * next test starts a new one.
 */
package com.elvalio.itelmobiledialer.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.network.PaymentCallback;
import com.elvalio.stubs.BillingStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A payment sent through the gateway client is recorded by the billing and stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest {
    private BillingStandIn billing;

    @Before
    public void setUp() throws Exception {
        billing = new BillingStandIn();
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        UserSession.setUsername("994500000001");
        // commit() writes synchronously, so the URL is stored by the time setUp returns and the
        // test calls requestPayment.
        app.getSharedPreferences("SalamDialer", 0).edit().putString("payments_url", billing.paymentsUrl()).commit();
    }

    @After
    public void tearDown() {
        billing.stop();
    }

    @Test
    public void paymentStaysUnpaid() throws Exception {
        // Slot 0 holds the success body and slot 1 the failure text; the wait stops at whichever
        // arrives first.
        final String[] answer = new String[2];
        PaymentClient.requestPayment("9.99", new PaymentCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String errorMessage) {
                answer[1] = String.valueOf(errorMessage);
            }
        });
        // Up to 100 rounds of a 50 ms sleep and a main-looper drain, about 5 s in all, since the
        // callback may be posted to the main thread.
        for (int i = 0; i < 100 && answer[0] == null && answer[1] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no success came, the failure text goes into the assertion message to show why.
        assertNotNull("no answer from the gateway: " + answer[1], answer[0]);
        JSONObject reply = new JSONObject(answer[0]);
        assertEquals("unpaid", reply.getString("status"));
        String refNo = reply.getString("ref_no");
        // The billing's own record for the same ref_no must also say unpaid and hold the amount
        // sent, 9.99.
        assertEquals("unpaid", billing.payments().get(refNo));
        assertEquals("9.99", billing.amountOf(refNo));
    }
}
