/*
 * Starts a SwitchStandIn holding two users, commits its address, port and an op code into the
 * "SalamDialer" preferences, launches the app and creates DialerService. It then waits until the
 * service's static sipProvider is running and has a sign-up manager, and only then opens
 * DirectorySearchActivity with "ali" as the search text. The test waits for the result list to
 * fill and checks that it holds a single row showing Ali Veli. The finally block destroys the
 * service and waits for the provider to clear before it stops the switch.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.stubs.SwitchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The directory search goes through the service to the switch and lists the users it finds. */
@RunWith(RobolectricTestRunner.class)
public class DirectorySearchActivityTest {

    @Test
    public void listsTheSwitchsUsers() throws Exception {
        // Only the first user's name contains "ali", so the single row asserted below also shows
        // that Bora Kaya was filtered out.
        SwitchStandIn switchStandIn = new SwitchStandIn()
                .addUser(new SwitchStandIn.User("99455501", "pw1", "Ali Veli"))
                .addUser(new SwitchStandIn.User("99455502", "pw2", "Bora Kaya"));
        // The port this returns is the one written into the preferences below.
        int port = switchStandIn.start(0);
        // Left null until creation succeeds, so a failure before it makes the finally block stop
        // only the switch.
        ServiceController<DialerService> service = null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            // commit() writes synchronously, so the values are in place before AppStart.launch and
            // the service creation that follow.
            app.getSharedPreferences("SalamDialer", 0).edit().putString("switch_ip", "127.0.0.1")
                    .putInt("switch_port", port).putString("op_code", "1").commit();
            AppStart.launch();
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
            service = Robolectric.buildService(DialerService.class).create();
            // the search goes out through the provider's sign-up manager
            SwitchTests.await("the provider", () -> DialerService.sipProvider != null
                    && DialerService.sipProvider.isRunning() && DialerService.sipProvider.signupManager != null);

            // The query arrives as the "search_text" extra and is not typed in.
            Intent start = new Intent(app, DirectorySearchActivity.class).putExtra("search_text", "ali");
            DirectorySearchActivity activity = Robolectric.buildActivity(DirectorySearchActivity.class, start).setup().get();
            RecyclerView list = activity.findViewById(R.id.rv);
            // Waits only for a non-empty list, so the exact count of one is checked separately.
            SwitchTests.await("the search's answer", () -> list.getAdapter().getItemCount() > 0);
            assertEquals(1, list.getAdapter().getItemCount());
            // Without a measure and layout the RecyclerView binds no view holders, and
            // findViewHolderForAdapterPosition would return null.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvNameOfQuotee);
            assertEquals("Ali Veli", name.getText().toString());
        } finally {
            // the service's receivers stay in the shared broadcast manager unless it is destroyed
            if (service != null) {
                service.destroy();
                // Polls for up to 5000 ms in 20 ms steps, idling the main looper so teardown
                // posted there can run, and stops once sipProvider is null; running out of time
                // does not fail the test.
                long end = System.currentTimeMillis() + 5000;
                while (DialerService.sipProvider != null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            // Stopped last, after the service has let go of it.
            switchStandIn.stop();
        }
    }
}
