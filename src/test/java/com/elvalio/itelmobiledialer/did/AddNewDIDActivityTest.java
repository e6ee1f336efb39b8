/*
 * Runs the DID screens end to end against the shared profile server object. One account and one
 * DID are registered on it, and the dialer's base URL and session credentials point at it before
 * the list screen opens. The row click and the forwarding button each record an intent, and the
 * test builds the next activity from it. The saved forwarding number is then read back from the
 * server. waitFor covers the screens' asynchronous server calls.
 */
package com.elvalio.itelmobiledialer.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

/** The DID list shows the server's numbers; a DID's forwarding number is changed at the server. */
@RunWith(RobolectricTestRunner.class)
public class AddNewDIDActivityTest {

    @Test
    public void listShowsTheDidsAndForwardingIsChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        ProfileApiStandIn server = ProfileApiStandIn.shared();
        // Setting baseUrl before any activity starts sends the screens' requests to the shared
        // server.
        DialerService.baseUrl = ProfileApiStandIn.sharedUrl();
        server.addAccount("994503001", "pw3001", "0");
        server.addDid("994503001", "d1", "12025550101", "994503001", "2030-01-01");
        // These credentials must match the account added above.
        UserSession.setUsername("994503001");
        UserSession.setPassword("pw3001");

        Activity activity = Robolectric.buildActivity(AddNewDIDActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.did_list);
        waitFor(() -> list.getChildCount() == 1);
        // A row reads the DID number, an arrow, then its forwarding number.
        assertEquals("12025550101 → 994503001", ((TextView) list.getChildAt(0)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric records started activities instead of launching them, so each next screen is
        // built from the recorded intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(DIDNumberSettingsActivity.class, settings).setup().get();
        assertEquals("12025550101", ((TextView) details.findViewById(R.id.did_number)).getText().toString());
        details.findViewById(R.id.did_forwarding_button).performClick();
        Activity forwarding = Robolectric.buildActivity(ForwardingNumberSettingsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) forwarding.findViewById(R.id.forwarding_number)).setText("994559998877");
        forwarding.findViewById(R.id.forwarding_save).performClick();
        waitFor(forwarding::isFinishing);
        assertEquals("994559998877", server.forwardedNumber("994503001", "d1"));
    }

    /**
     * Gives up after 100 rounds. Each round advances the main looper's clock by 100 ms and sleeps
     * 50 ms of real time so background replies can arrive, about 5 s of wall time in all. The
     * final assert fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
