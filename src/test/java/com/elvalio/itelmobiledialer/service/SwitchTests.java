package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests against the switch stand-in share: the app's start and the wait for its threads. */
public final class SwitchTests {

    private SwitchTests() {
    }

    /**
     * The app as a new install with the phone's permissions, pointed at the switch on the given
     * port, with the settings given as name/value pairs, and with this test's own database.
     */
    public static Application start(int switchPort, String... settings) {
        Application app = settings(switchPort, settings);
        // set in one step, so that no thread of the last test's service opens one in its folder in between
        synchronized (DataHelper.class) {
            AppDatabase.database = null;
            DataHelper.instance = null;
            AppStart.launchPrepared();
        }
        return app;
    }

    /** The phone's permissions and the settings of {@link #start}, with no screen opened yet. */
    public static Application settings(int switchPort, String... settings) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        DialerService.sipProvider = null;
        // as at process start (the last test's service exit turned it off)
        SIPProvider.autoRegister = true;
        SharedPreferences.Editor prefs = app.getSharedPreferences("SalamDialer", 0).edit().clear()
                .putString("switch_ip", "127.0.0.1").putInt("switch_port", switchPort).putString("op_code", "1");
        for (int i = 0; i < settings.length; i += 2) {
            prefs.putString(settings[i], settings[i + 1]);
        }
        prefs.commit();
        return app;
    }

    /**
     * Runs the main looper until done holds; fails after about 90 s (an upload left by an earlier
     * test may hold the file API's one upload thread until its request times out).
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
