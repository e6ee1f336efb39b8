/*
 * Opens the app's SQLite helper once, then initializes the static state of the store, notification
 * and broadcast classes in this package, but only when PrefsStore reports that the database may be
 * created. QueryHolder.CursorQueries.query passes its array straight to
 * ContactStore.getContactsByProcessedNumbers.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseOpenHelper;
import com.elvalio.itelmobiledialer.util.AppLog;

public final class AppDatabase {
    public static DatabaseOpenHelper database;
    private static Handler mainHandler;
    static ContentResolver contentResolver;

    public static void prepare(Context context) {
        if (PrefsStore.isReadyToCreateDb()) {
            // The null check makes repeated prepare calls do nothing after the first success.
            if (database == null) {
                database = new DatabaseOpenHelper(context, "elvaLioAppDB");
                mainHandler = new Handler(Looper.getMainLooper());
                AppLog.e("Database prepared : " + database.getDatabaseName());
                // contentResolver and database must be set before the init calls below, since
                // XUriChangeNotifier.init reads contentResolver and BlockContactDb.init opens its
                // handles from database.
                contentResolver = context.getContentResolver();

                XReloader.setContext(context);

                XUriChangeNotifier.init();
                MessageDb.init();
                ContactStore.init();
                GroupMessageStore.init();
                GroupStore.init();
                SubscriberDb.init();
                CallLogStore.init();
                BlockContactDb.init();
                LocationRequestDb.init();
                MessageHistoryTimeDb.init();
                MessageStatusDb.init();
                GroupMessageEligibilityDb.init();
                MessageStore.init();
                LocalBroadcaster.init(context);

            }
        } else {
            AppLog.e("prepareForOperation failed");
        }
    }

    public static final class QueryHolder {
        public static final class CursorQueries {
            public static Cursor query(String[] para) {
                return ContactStore.getContactsByProcessedNumbers(para);
            }
        }
    }
}
