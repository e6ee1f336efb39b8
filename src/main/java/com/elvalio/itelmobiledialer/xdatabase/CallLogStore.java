/*
 * Stores and deletes call-log rows in the app's SQLite database. The static handles are set by
 * init() from AppDatabase and stay null until it runs, so init() must come before any query or
 * delete. CallLogQuery reads the "log" table: it returns either the newest number or the rows for
 * one number, optionally narrowed to a single calendar day. CallLogWriter deletes rows and, when
 * anything was removed, posts a CALL_LOG change so observers can refresh.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.DateUtils;

import java.util.ArrayList;

public final class CallLogStore {
    /**
     * Both handles are shared by the nested CallLogQuery and CallLogWriter classes; they are
     * assigned only in init().
     */
    static SQLiteDatabase readDb, writeDb;
    private static XLogger logger;

    static void init() {
        readDb = AppDatabase.database.getReadableDatabase();
        writeDb = AppDatabase.database.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XCallLog", XLogger.LogLevel.INFO);
    }

    public final static class CallLogQuery {

        /**
         * Returns the number of the row with the largest date, or an empty string when the table
         * has no rows; the cursor is closed on every path.
         */
        public static String getLastCallNumber() {
            Cursor cursor = null;
            try {
                cursor = CallLogStore.readDb.query("log", new String[]{"number"}, null, null, null, null, "date desc limit 1");
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }

            } finally {
                if (cursor != null) cursor.close();
            }
            return "";
        }

        /**
         * Returns all log rows for the number, newest _id first, or only the rows on the same
         * calendar day as callTime when callTime is positive. Returns null when the number has no
         * rows or when reading fails.
         */
        public static Cursor getCallLogsByNumberAndDate(String number, long callTime) {

            String day = "";

            ArrayList<String> numberList = new ArrayList<>();
            // A callTime of zero or less leaves day empty, which turns off the day filter below.
            if (callTime > 0) day = DateUtils.formatDate(callTime);
            Cursor dCursor = null;
            try {

                String query = "select * from log where number = ? order by _id desc";

                dCursor = CallLogStore.readDb.rawQuery(query, new String[]{String.valueOf(number)});
                MatrixCursor matrixCursor = new MatrixCursor(dCursor.getColumnNames());
                // With no day filter, the raw query cursor is returned as is and left open, so the
                // caller must close it.
                if (TextUtils.isEmpty(day)) return dCursor;
                if (dCursor != null && dCursor.getCount() > 0 && dCursor.moveToFirst()) {
                    do {
                        String cDate = dCursor.getString(dCursor.getColumnIndex("date"));
                        String sDay = DateUtils.formatDate(Long.parseLong(cDate));
                        if (!TextUtils.isEmpty(sDay)) {
                            if (sDay.equalsIgnoreCase(day)) {
                                String sId = dCursor.getString(dCursor.getColumnIndex("_id"));
                                String sNumber = dCursor.getString(dCursor.getColumnIndex("number"));
                                String sType = dCursor.getString(dCursor.getColumnIndex("type"));
                                String sCallType = dCursor.getString(dCursor.getColumnIndex("call_type"));
                                String sCallRate = dCursor.getString(dCursor.getColumnIndex("call_rate"));
                                String sIsVideoCall = dCursor.getString(dCursor.getColumnIndex("is_video_call"));
                                String sDuration = dCursor.getString(dCursor.getColumnIndex("duration"));
                                String sProcessedNumber = dCursor.getString(dCursor.getColumnIndex("processed_number"));
                                String sRecordingPath = dCursor.getString(dCursor.getColumnIndex("record_file_path"));
                                // The MatrixCursor takes its column names from the query, and
                                // addRow requires exactly one value per column, in that order. If
                                // the "log" table's column count or order differs from these ten
                                // values, an exception is thrown, caught below, and the method
                                // returns null.
                                matrixCursor.addRow(new Object[]{sId, sNumber, sType, sCallType, sCallRate, sIsVideoCall, cDate
                                        , sDuration, sProcessedNumber, sRecordingPath});

                            }
                        }
                    } while (dCursor.moveToNext());

                    // Returned even when no row fell on the requested day; in that case it is an
                    // empty cursor rather than null.
                    return matrixCursor;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the query cursor only in the filtered case, because the unfiltered case
                // hands that same cursor to the caller.
                if (dCursor != null && !TextUtils.isEmpty(day)) dCursor.close();
            }
            Log.e("final size", Integer.toString(numberList.size()));

            return null;
        }

    }

    public final static class CallLogWriter {
        public static int deleteCallLog(int itemId) {
            int nRowsDeleted = 0;
            try {
                // itemId is an int, so concatenating it produces only digits in the where clause;
                // on an exception zero rows are reported.
                nRowsDeleted = writeDb.delete("log", "_id=" + itemId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (nRowsDeleted > 0) {
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
            }
            return nRowsDeleted;
        }

        /**
         * Has no try block, so a database exception propagates to the caller instead of returning
         * zero.
         */
        public static int deleteAllCallLogs() {
            int nRowsDeleted = writeDb.delete("log", null, null);
            if (nRowsDeleted > 0) {
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
            }
            return nRowsDeleted;
        }
    }

}
