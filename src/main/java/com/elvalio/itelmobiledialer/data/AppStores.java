package com.elvalio.itelmobiledialer.data;

import android.content.Context;

import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

/**
 * The one init call for the app's stores. Each store keeps static handles that stay null until its
 * own init runs, and nothing else calls those inits, so whatever can start the process first (the
 * launcher, DialerService, the push service, a receiver) calls this before touching a store.
 * Calling it again is harmless.
 */
public final class AppStores {

    private static boolean storesReady;

    private AppStores() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!storesReady) {
            AppContext.init(app);
            PrefsStore.init(app);
            SettingsStore.init(app);
            MissedCallStore.init(app);
            UnseenImsNotifier.init(app);
            TestRunTracker.initCounters();
            storesReady = true;
        }
        // The database opens only once sign-up has marked it ready (PrefsStore.markDbReady), so this
        // step is tried on every call until it succeeds; after that it does nothing.
        AppDatabase.prepare(app);
    }
}
