/*
 * Drives the app's NEW_OUTGOING_CALL handling the way the platform would. The @Before signs in
 * through OpenOPCodeActivity, turns on the dialler switch, throws away whatever the sign-in
 * started, and allows interception. dial() then sends an ordered broadcast whose result data
 * starts as the dialled number, and a final receiver reads what the app's receiver left there. A
 * number abroad comes back null, with DialerService started and the intercept dialog offered the
 * bare digits. A number in the user's own country passes unchanged.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.signup.OpenOPCodeActivity;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's own dialer calls abroad; the manifest's receiver offers the call through the app. */
@RunWith(RobolectricTestRunner.class)
public class InternationalCallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signed in as a Bangladeshi number, with the account screen's dialler switch turned on. */
    @Before
    public void loggedInWithTheDialerIntegrationOn() {
        AppStart.launch();
        OpenOPCodeActivity signIn = Robolectric.buildActivity(OpenOPCodeActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.opcode)).setText("1");
        ((EditText) signIn.findViewById(R.id.username)).setText("8801711000000");
        ((EditText) signIn.findViewById(R.id.password)).setText("pw");
        signIn.onOk(null);
        Robolectric.buildActivity(AccountActivity.class).setup().get()
                .findViewById(R.id.integrateWithDialerSwitch).performClick();
        // what the sign-in started is not the call's
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
        }
        // This is set after the drain, so each test starts with interception allowed; the first
        // test shows the app clears it once it catches a call.
        DialerService.allowCallIntercept = true;
    }

    @Test
    public void aCallAbroadIsHeldBackAndOfferedThroughTheApp() {
        // '+44 20 7946 0958' is offered as 442079460958, without the plus sign and spaces. Null
        // result data is how a NEW_OUTGOING_CALL receiver cancels the phone's own call.
        assertNull(dial("+44 20 7946 0958"));
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(InternationalCallInterceptDialog.class.getName(), offer.getComponent().getClassName());
        assertEquals("442079460958", offer.getStringExtra("number"));
        // the phone's next call passes, so "call as usual" is not caught again
        assertFalse(DialerService.allowCallIntercept);
    }

    @Test
    public void aCallInTheUsersCountryGoesOnAsDialled() {
        assertEquals("01711000001", dial("01711000001"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** NEW_OUTGOING_CALL as the phone sends it; returns the number the call goes on with. */
    private String dial(String number) {
        // A one-element array lets the anonymous final receiver hand its value back.
        String[] result = new String[1];
        // The trailing arguments give the final receiver, no handler, RESULT_OK as the first code
        // and the number as the first result data. A receiver that leaves the data alone therefore
        // lets the call go on as dialled.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // The ordered chain runs on the main looper, so idling it lets every receiver finish, the
        // final one last, before result[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
