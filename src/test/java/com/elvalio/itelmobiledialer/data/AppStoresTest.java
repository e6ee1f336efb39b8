/*
 * Robolectric checks that AppStart.launch and launchPrepared bind the static stores that other
 * code reads. The first test checks the missed-call and unseen-IM badge broadcasts on the local
 * broadcast manager. The second checks that AppDatabase waits for the database-ready preference.
 * The third checks a signed-in user's account preferences and DataHelper. Every test calls launch
 * first, because the stores are static and keep whatever an earlier test left. The fields under
 * check are then cleared before the launch that is being tested.
 */
package com.elvalio.itelmobiledialer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The shared init makes the stores usable: the dashboard badges and, once ready, the database. */
@RunWith(RobolectricTestRunner.class)
public class AppStoresTest {

    @Test
    public void badgesReachTheDashboardAfterTheSharedInit() {
        Application app = RuntimeEnvironment.getApplication();
        // Receivers are matched when a broadcast is sent, and the receiver is registered only
        // after launch, so the intents counted below come from the store calls in the try block.
        AppStart.launch();
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver dashboard = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Both badge broadcasts use this one action and differ only in their extras, so the
        // asserts rely on the order in which they arrive.
        lbm.registerReceiver(dashboard, new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        try {
            // The count is static, so it is reset first; two increments from zero give the 2
            // asserted below.
            MissedCallStore.resetMissedCalls();
            MissedCallStore.incrementMissedCalls();
            MissedCallStore.incrementMissedCalls();
            MissedCallStore.broadcastMissedCalls();
            UnseenImsNotifier.broadcastUnseenIms();
            // LocalBroadcastManager delivers on the main looper, which Robolectric keeps paused,
            // so nothing arrives until it is idled, and this must happen before the receiver is
            // unregistered.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistering in finally keeps this receiver off the shared manager even if a store
            // call throws.
            lbm.unregisterReceiver(dashboard);
        }

        assertEquals(2, received.size());
        // The default of -1 makes a missing extra fail the assert instead of reading as a count.
        assertEquals(2, received.get(0).getIntExtra("TYPE_MISSED_CALL_COUNT_SIGNAL", -1));
        assertTrue(received.get(1).getBooleanExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL", false));
    }

    /** The database waits for sign-up to mark it ready; a later init then opens it, once. */
    @Test
    public void databaseOpensOnlyOnceMarkedReady() {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        // The flag is removed and the field cleared so the next launch is the one under test, and
        // without the flag it must leave the database unopened.
        PrefsStore.remove("isReadyToCreateDB");
        AppDatabase.database = null;
        AppStart.launch();
        assertNull(AppDatabase.database);

        PrefsStore.markDbReady();
        AppStart.launch();
        assertNotNull(AppDatabase.database);
        assertNotNull(MessageDb.getReadableDb());
        // The instance is kept to compare by identity: a further launch with the flag still set
        // must reuse it rather than open another.
        Object opened = AppDatabase.database;
        AppStart.launch();
        assertTrue(opened == AppDatabase.database);
    }

    /**
     * A signed-in user's later start: the user's account settings (which a chat's notification
     * settings read) and the database helper (which the service's start reads) are ready.
     */
    @Test
    public void aSignedInUsersLaterStartHasTheAccountSettingsAndDatabase() {
        Application app = AppStart.launch();
        UserSession.setUsername("5550041");
        // The helper is cleared so its presence afterwards shows that launchPrepared built it for
        // the user set above.
        DataHelper.instance = null;
        AppStart.launchPrepared();
        // The file name is the account prefix followed by the username; the default of true means
        // the assert passes only if launchPrepared wrote false for this user.
        assertFalse(app.getSharedPreferences("ACCOUNT_PREFERENCE5550041", 0).getBoolean("FIRST_LAUNCH", true));
        assertNotNull(DataHelper.instance);
    }
}
