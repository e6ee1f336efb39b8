/*
 * Checks what the boot receiver does in each of two cases. Each test runs boot(), which starts the
 * app, sets a username, clicks the account screen's auto-start switch only when asked, then
 * delivers BOOT_COMPLETED to this package and drains the main looper. The intent that comes back
 * is either the splash launch, checked for its class, MAIN action and NEW_TASK flag, or null when
 * the switch stayed off.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** After boot the app opens its splash only when the user turned auto start on (off as installed). */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Boots the phone, after the user turned the account screen's start switch on (or left it off). */
    private Intent boot(boolean autostart) {
        AppStart.launch();
        UserSession.setUsername("15550001");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        if (autostart) {
            account.findViewById(R.id.autoStartSwitch).performClick();
        }
        // setPackage keeps the broadcast inside this app. Idling the main looper lets the receiver
        // run before the started activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity returns null when nothing was started, which is what the off case
        // asserts.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootWithAutoStartOnOpensTheSplash() {
        Intent started = boot(true);
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // A start made from a receiver rather than an activity needs NEW_TASK, so the flag bit
        // must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootWithAutoStartOffDoesNothing() {
        assertNull(boot(false));
    }
}
