/*
 * Reads message rows and per-caller delivery counts for display. init() sets the shared handles,
 * so it must run first, and each method returns an open cursor for the caller to close.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class MessageStore {
    public static SQLiteDatabase readDb;
    private static SQLiteDatabase writeDb;
    private static XLogger logger;

    static void init() {
        readDb = AppDatabase.database.getReadableDatabase();
        writeDb = AppDatabase.database.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XComposite", XLogger.LogLevel.INFO);
    }

    public static final class MessageQuery {
        /**
         * The two SELECTs have the same filter and differ only in groupid, which is NULL in the
         * first. UNION removes only identical rows, so a message with a non-null groupid appears
         * twice (once with NULL, once with its value), while one with a NULL groupid appears once.
         * The caller id is passed once for each placeholder.
         */
        public static Cursor getMessagesByCaller(String callerId) {
            String query = "SELECT    _id, callerid, number,null as groupid, ocid, qcid, " +
                    "quote_preview_content, quote_from_user, quote_file_path, mime_type, received," +
                    " date, messagecontent as content, deliverystatus, messagetype, filepath, " +
                    "editcount, long_message FROM messages where callerid =?"
                    + " UNION SELECT _id, callerid, number, groupid,        ocid, qcid," +
                    " quote_preview_content, quote_from_user, quote_file_path, mime_type, received," +
                    " date, messagecontent as content, deliverystatus, messagetype, filepath, " +
                    "editcount, long_message FROM messages where callerid =?";
            return readDb.rawQuery(query, new String[]{String.valueOf(callerId), String.valueOf(callerId)});
        }


        /**
         * Same UNION shape as getMessagesByCaller, but filtered on ocid and without the _id
         * column.
         */
        public static Cursor getMessagesByOcid(String ocid) {
            String query = "SELECT  callerid, number, null as groupid, ocid, qcid," +
                    " quote_preview_content, quote_from_user, quote_file_path,  mime_type, received," +
                    " date, messagecontent as content, deliverystatus, messagetype, filepath, editcount, long_message FROM messages where ocid =?"
                    + " UNION SELECT  callerid, number, groupid, ocid, qcid," +
                    " quote_preview_content, quote_from_user, quote_file_path, mime_type, received," +
                    " date, messagecontent as content, deliverystatus, messagetype, filepath, editcount, long_message FROM messages where ocid =?";
            return readDb.rawQuery(query, new String[]{String.valueOf(ocid), String.valueOf(ocid)});
        }


        /**
         * Returns null if the statement throws; otherwise it returns one row per caller id with
         * eligible, seen and delivered counts.
         */
        public static Cursor getGroupDeliveryStats() {
            Cursor cursor = null;
            try {

                // q1 takes, for each groupid, the callerid of the row with the latest date, since
                // SQLite takes bare columns from the MAX row. q2 counts, for each caller, the
                // status rows with a nonzero seen_time or delivery_time; its eligibleCount is NULL
                // when no eligible row exists. The inner join keeps only callers present in both.
                cursor = readDb.rawQuery(new StringBuilder()
                        .append("SELECT q1.callerid, q2.eligibleCount, q2.seenCount, q2.deliveryCount")
                        .append(" FROM ")
                        .append("(SELECT gmt.callerid as callerid, Max(gmt.date) as date from messages gmt GROUP BY gmt.groupid) as q1")
                        .append(" INNER JOIN ")
                        .append("(SELECT st.callerid as callerid,et.eligibleCount as eligibleCount, " +
                                "SUM(CASE WHEN st.seen_time<>0 THEN 1 ELSE 0 END)" +
                                " as seenCount, " +
                                "SUM(CASE WHEN st.delivery_time<>0 THEN 1 ELSE 0 END)" +
                                " as deliveryCount from message_status_table st" +
                                " LEFT JOIN group_message_eligible_table et " +
                                " on st.callerid=et.callerid " +
                                " group by st.callerid) as q2")
                        .append(" ON q1.callerid = q2.callerid")
                        .toString(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return cursor;
        }

    }
}
