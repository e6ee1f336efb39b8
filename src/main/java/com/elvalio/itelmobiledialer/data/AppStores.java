package com.elvalio.itelmobiledialer.data;

import android.content.Context;

import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.DraftStore;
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

    /** The application the stores were made ready for (a test's new application gets them anew). */
    private static Context storesReady;

    private AppStores() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (storesReady != app) {
            AppContext.init(app);
            PrefsStore.init(app);
            SettingsStore.init(app);
            MissedCallStore.init(app);
            UnseenImsNotifier.init(app);
            TestRunTracker.initCounters();
            DraftStore.init(app);
            storesReady = app;
        }
        // The signed-in user's own settings (as the sign-up's success binds them), so a later
        // start has them too; before sign-in there is no user and nothing is bound.
        AccountPrefs.initialize(app);
        // The database (and DataHelper on it) opens only once sign-up has marked it ready (PrefsStore.markDbReady), so this
        // step is tried on every call until it succeeds; after that it does nothing.
        AppDatabase.prepare(app);
        DataHelper.getInstance(app);
    }
}
