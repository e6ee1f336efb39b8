/*
 * Fetches the rows stored for a caller id in message_status_table, through handles that init opens
 * from AppDatabase.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class MessageStatusDb {
    static SQLiteDatabase readableDb;
    public static SQLiteDatabase writableDb;

    private static XLogger logger;
    public static SQLiteDatabase getWritableDb(){
        return writableDb;
    }
    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();

        logger = new XLogger("XDatabaseLog XMessageStatus", XLogger.LogLevel.INFO);
    }

    public static final class MessageStatusReader {
        public static Cursor getMessageStatusCursor(String callerId) {
            Cursor cursor = readableDb.query("message_status_table", null, "callerid=?",
                    new String[]{callerId}, null, null, null);
            // A non-null result is already positioned on its first row, and the caller must close
            // it. When nothing matches, the cursor is closed here and null is returned, so callers
            // check for null rather than for an empty cursor.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) return cursor;
            }
            if (cursor != null) cursor.close();
            return null;
        }
    }
}
