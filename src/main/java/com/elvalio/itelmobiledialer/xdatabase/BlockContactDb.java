/*
 * Reads and writes the block table of numbers through database handles taken in init. After each
 * change it reloads blocked-contact data and notifies observers of the block, contact, subscriber
 * and call-log URIs. The query methods left-join block to contacts on processed_number, so a
 * blocked number shows its contact name and photo when a match exists.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public final class BlockContactDb {
    public static SQLiteDatabase writableDb;
    private static SQLiteDatabase readableDb;
    public static XLogger logger;

    /**
     * Called from AppDatabase.prepare after AppDatabase.database is set; the other methods here
     * use the handles it stores.
     */
    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XBlockContact", XLogger.LogLevel.INFO);
    }

    public static void addBlocked(ArrayList<String> blockList) {
        long id = 0;
        for (String number : blockList) {
            try {
                ContentValues values = new ContentValues();
                values.put("number", number);
                // The row id is the current time in milliseconds, as text.
                values.put("_id", System.currentTimeMillis() + "");
                id = writableDb.insertWithOnConflict("block", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The reload and notifications run once per inserted number, so a list of three
            // numbers can trigger three reloads.
            if (id > 0) {
                XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
            }
        }
    }

    /**
     * Deletes every blocked row whose number is not in selectedList, so the set lists the numbers
     * to keep; for {"123", "45'6"} the clause becomes number not in ('123','45''6').
     */
    public static void removeUnblocked(HashSet<String> selectedList) {
        // An empty set returns at once and deletes nothing, rather than building an empty list.
        if (selectedList.size() <= 0) {
            return;
        }
        StringBuilder selectBuilder = new StringBuilder(" number");
        selectBuilder.append(" not in (");
        for (String phn : selectedList) {
            selectBuilder.append("'");
            // quotes are doubled so the number stays a plain SQL literal
            selectBuilder.append(String.valueOf(phn).replace("'", "''"));
            selectBuilder.append("',");
        }
        selectBuilder.deleteCharAt(selectBuilder.length() - 1);
        selectBuilder.append(")");

        try {
            int id = writableDb.delete("block", selectBuilder.toString(), null);
            Log.w("DataHelper", id + " entries deleted from block table");
            if (id > 0) {
                XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only if some row has exactly this number; a null argument is matched as the text
     * "null".
     */
    public static boolean isBlocked(String processedNumber) {
        boolean blocked = false;
        Cursor cursor = null;
        try {
            String queryStr = "SELECT _id from block where number=?";
            cursor = readableDb.rawQuery(queryStr, new String[]{String.valueOf(processedNumber)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    blocked = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return blocked;
    }

    /**
     * Groups by number so each blocked number appears once; the left join keeps numbers with no
     * contact, with null contact columns. The caller must close the cursor, and gets null if the
     * query throws.
     */
    public static Cursor getBlockedContacts() {
        Cursor cursor = null;
        try {
            String sqlStr = "SELECT block._id,block.number,contacts.name,contacts.processed_number ,contacts.contact_id,contacts.photo_uri,contacts.lookup_key from block LEFT JOIN contacts ON block.number=contacts.processed_number group by block.number";
            cursor = readableDb.rawQuery(sqlStr, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Both placeholders receive the same text, matching it anywhere in the name or the number; for
     * example "12" matches the number 8801234. Returns null if the query throws.
     */
    public static Cursor searchBlocked(String queryText) {
        Cursor cursor = null;
        try {
            String sqlStr = "SELECT * from ( SELECT block._id,block.number,contacts.name,contacts.processed_number,contacts.contact_id,contacts.photo_uri,contacts.lookup_key from block LEFT JOIN contacts ON block.number=contacts.processed_number )"
                    + " WHERE name LIKE '%' || ? || '%'"
                    + " OR number LIKE '%' || ? || '%'"
                    + " group by number";

            String queryArg = String.valueOf(queryText);
            cursor = readableDb.rawQuery(sqlStr, new String[]{queryArg, queryArg});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }
}
