/*
 * Drives SplashScreenActivity through its startup routes. With the contact, audio and phone-state
 * permissions granted, it starts DialerService and, after ROUTE_DELAY_MS, opens the login or the
 * dashboard screen depending on the session and the database-ready flag. A get_operator
 * splash_intent for a signed-in user opens the operator-code screen at once. Without the
 * permissions it waits on StartupPermissionsActivity and finishes when that is refused, without
 * starting the service. Each test writes its session state between the shared launch and building
 * the splash.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.LoginActivity;
import com.elvalio.itelmobiledialer.signup.OpenOPCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An earlier start of the launcher, whose stores the state below is written to. */
    @Before
    public void bindStores() {
        AppStart.launch();
    }

    /**
     * Permissions are granted before the activity is built, because the refused case shows the
     * check happens during setup.
     */
    private SplashScreenActivity launch(boolean permitted) {
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        }
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** The screen the launcher opens once its brand time is over. */
    private String routeOf(Activity splash) {
        // Advancing the main looper by ROUTE_DELAY_MS runs the delayed routing, and the service
        // must have been started by then.
        ShadowLooper.idleMainLooper(SplashScreenActivity.ROUTE_DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /** The service's operator request does not keep a new user from the login screen (sign-in or sign-up). */
    @Test
    public void newUserIsSentToLogin() {
        SplashScreenActivity splash = launch(true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("splash_intent").putExtra("get_operator", ""));
        assertEquals(LoginActivity.class.getName(), routeOf(splash));
    }

    @Test
    public void loggedInUserWithReadyDatabaseReachesDashboard() {
        UserSession.setUsername("1001");
        UserSession.setPassword("secret");
        // The dashboard route needs this ready flag in addition to the username and password.
        PrefsStore.markDbReady();
        assertEquals(DashboardActivity.class.getName(), routeOf(launch(true)));
    }

    /** The service asks a signed-in user's operator code while the brand is up: that screen opens instead. */
    @Test
    public void operatorRequestOpensOperatorCodeScreen() {
        UserSession.setUsername("1001");
        UserSession.setPassword("secret");
        SplashScreenActivity splash = launch(true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("splash_intent").putExtra("get_operator", ""));
        // The looper is only idled, not advanced by ROUTE_DELAY_MS, so this screen is opened by
        // the broadcast before any delayed route.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OpenOPCodeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Without the permissions the start waits for the permission screen, and ends when it is refused. */
    @Test
    public void refusedPermissionsEndTheStart() {
        SplashScreenActivity splash = launch(false);
        // The permission screen is started for a result, and the splash waits on it instead of
        // routing.
        ShadowActivity.IntentForResult gate = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(StartupPermissionsActivity.class.getName(), gate.intent.getComponent().getClassName());
        // Returning RESULT_CANCELED plays the refusal, after which the splash finishes and no
        // DialerService start is queued.
        shadowOf(splash).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
