/*
 * Records, per group and caller, how many members are eligible for a group message, as one row in
 * group_message_eligible_table. init must run after AppDatabase.database exists and before any
 * insert, because the insert uses the static writable handle that init sets.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class GroupMessageEligibilityDb {
    private static SQLiteDatabase readableDb;
    static SQLiteDatabase writableDb;

    private static XLogger logger;

    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();

        logger = new XLogger("XDatabaseLog XGroupMessageEligibility", XLogger.LogLevel.INFO);
    }

    public static final class GroupEligibilityWriter {
        public static long insertEligibility(String groupId, String callerId, int eligibleCount) {
            ContentValues cv = new ContentValues();
            cv.put("callerid", callerId);
            cv.put("eligibleCount", eligibleCount);
            cv.put("groupid", groupId);
            // CONFLICT_ABORT makes a constraint clash fail this insert, and the method then
            // returns -1 instead of the new row id.
            return writableDb.insertWithOnConflict("group_message_eligible_table", null, cv, SQLiteDatabase.CONFLICT_ABORT);
        }
    }
}
