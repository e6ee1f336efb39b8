package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** After boot the app opens its splash only when the user turned auto start on. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot(boolean autostart) {
        app.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit().putBoolean("autostart", autostart).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootWithAutoStartOnOpensTheSplash() {
        Intent started = boot(true);
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootWithAutoStartOffDoesNothing() {
        assertNull(boot(false));
    }
}
