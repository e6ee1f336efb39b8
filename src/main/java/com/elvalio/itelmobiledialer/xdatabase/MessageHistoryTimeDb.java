/*
 * Writes a timestamp row for a phone number into message_history_time_table, after passing the
 * number through NumberFormatter.formatNumber. init must run before any write.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.util.NumberFormatter;

public final class MessageHistoryTimeDb {
    static SQLiteDatabase writableDb;
    private static SQLiteDatabase readableDb;
    private static XLogger logger;

    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();

        logger = new XLogger("XDatabaseLog XMessageHistoryTime", XLogger.LogLevel.INFO);
    }

    public static final class MessageHistoryTimeWriter {
        public static long insertMessageHistoryTime(String number) {
            number = NumberFormatter.formatNumber(number);

            ContentValues cv = new ContentValues();
            cv.put("number", number);
            cv.put("time", System.currentTimeMillis());
            cv.put("_id", NumberFormatter.generateId());
            // The row gets the current time and a freshly generated _id. CONFLICT_REPLACE removes
            // any row that clashes with it on a unique constraint, and the result is the new row
            // id, or -1 on error.
            return writableDb.insertWithOnConflict("message_history_time_table", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
