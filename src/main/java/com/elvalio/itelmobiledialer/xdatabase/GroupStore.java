/*
 * Lists the distinct group ids in "group_table" through a read handle that init() sets, so init()
 * must run before any query.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public final class GroupStore {

    public static SQLiteDatabase readDb;
    private static SQLiteDatabase writeDb;
    private static XLogger logger;

    static void init() {
        readDb = AppDatabase.database.getReadableDatabase();
        writeDb = AppDatabase.database.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XGroup", XLogger.LogLevel.INFO);
    }

    public final static class GroupQuery {

        /**
         * Returns an empty list when the table has no rows; the cursor is closed before returning.
         */
        public static ArrayList<String> getGroupIds() {
            ArrayList<String> groupIds = new ArrayList<>();
            Cursor cursor = readDb.query(true, "group_table", new String[]{
                            "groupid"},
                    null,
                    null,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                do {
                    groupIds.add(cursor.getString(cursor.getColumnIndex("groupid")));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return groupIds;
        }

    }
}
