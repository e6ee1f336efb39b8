/*
 * Looks up when a location request for a phone number expires by reading location_request_table
 * through handles that init opens from AppDatabase, so init has to run before any lookup.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class LocationRequestDb {
    static SQLiteDatabase readableDb;
    public static SQLiteDatabase writableDb;

    private static XLogger logger;

    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();

        logger = new XLogger("XDatabaseLog XLocationRequest", XLogger.LogLevel.INFO);
    }

    public static final class LocationRequestReader {
        public static long getLocationExpireTime(String number) {
            Cursor cursor = readableDb.query("location_request_table", null, "number=?", new String[]{number}, null, null, null);
            // Only the first matching row is read. When no row matches, the cursor is closed below
            // and -1 is returned, so callers can tell a missing request from a stored time.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                long expireTime = cursor.getLong(cursor.getColumnIndex("location_request_expire_time"));
                cursor.close();
                return expireTime;
            }
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
    }
}
