/*
 * Reads, inserts and deletes rows in the "messages" table for group conversations. init() must run
 * first, because it sets the private read/write handles and the logger. MessageInserter checks for
 * a duplicate through MessageQueries before writing, then notifies MESSAGE and SUBSCRIBER
 * observers. MessageDeleter removes rows by group, by caller id or all at once, and calls
 * notifyMessageListeners() only when rows were removed.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.util.ArrayList;

public final class GroupMessageStore {

    private static SQLiteDatabase readDb, writeDb;
    private static XLogger logger;
    private static Runnable notifyRunnable = () -> notifyMessageListenersTask();

    static void init() {
        readDb = AppDatabase.database.getReadableDatabase();
        writeDb = AppDatabase.database.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XGroupMessage", XLogger.LogLevel.INFO);
    }

    private static void notifyMessageListenersTask() {
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
    }

    /**
     * Posts changes for both MESSAGE and MESSAGE_HISTORY, so list and history screens refresh
     * together.
     */
    static void notifyMessageListeners() {
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
    }

    public final static class MessageQueries {

        /**
         * Uses the same field-to-column mapping as insertMessage (groupId to callerid, name to
         * number, lookupKey to messagecontent), limited to rows with editcount -1. A query error
         * counts as no duplicate, and the cursor is always closed.
         */
        static boolean isDuplicateMessage(MessageEntry messageEntry)

        {
            Cursor cursor = null;
            boolean replyAlreadyExists = false;
            try {
                cursor = readDb.query("messages", new String[]{"_id"}, "callerid =? and number =? and editcount = -1"
                                + " and messagecontent =?",
                        new String[]{String.valueOf(messageEntry.groupId), String.valueOf(messageEntry.name),
                                String.valueOf(messageEntry.lookupKey)},
                        null, null, null);

                if (cursor.getCount() > 0) replyAlreadyExists = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
            return replyAlreadyExists;
        }

        /**
         * MAX without GROUP BY yields a single row even when the group has no messages, so that
         * case goes through getLong on a NULL value instead of keeping -1. The cursor is closed
         * only when a row is read.
         */
        public static long getLastMessageDate(String groupId) {
            String sql = "SELECT MAX(date) as lastMessageDate FROM messages" +
                    " WHERE groupid =?";
            long timestamp = -1;
            Cursor cursor = readDb.rawQuery(sql, new String[]{String.valueOf(groupId)});
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                timestamp = cursor.getLong(cursor.getColumnIndex("lastMessageDate"));
                cursor.close();
            }
            return timestamp;
        }

        /**
         * The first argument true makes the query DISTINCT, so each groupid that has a message of
         * type 0 or 1 appears once.
         */
        public static ArrayList<String> getGroupIdsWithMessages() {
            Cursor cursor = readDb.query(true, "messages",
                    new String[]{"groupid"},
                    "messagetype IN (0,1)",
                    null,
                    null,
                    null,
                    null, null);

            ArrayList<String> groupIdsWithMessages = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                    groupIdsWithMessages.add(groupId);
                }
                while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return groupIdsWithMessages;
        }

        /**
         * Returns true as soon as a row with messagetype 1 is found among the given callers'
         * messages, closing the cursor before returning; otherwise it returns false.
         */
        public static boolean hasTypeOneMessage(ArrayList<String> groupIds) {
            String selection = SqlInListBuilder.build(groupIds);

            // The text returned by SqlInListBuilder is appended directly after "callerid". The
            // rows are DISTINCT over all columns and ordered by date.
            Cursor cursor = readDb.query(true, "messages", null, "callerid " + selection, null, null, null, "date", null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                    if (messageType == 1) {
                        cursor.close();
                        return true;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return false;
        }

        /**
         * Returns the distinct messages of the given callers, ordered by date; the caller closes
         * the cursor.
         */
        public static Cursor getMessagesByCallers(ArrayList<String> groupId) {
            String selection = SqlInListBuilder.build(groupId);

            return readDb.query(true, "messages",
                    null,
                    "callerid " + selection,
                    null,
                    null,
                    null, "date", null);
        }
    }

    public final static class MessageInserter {

        /**
         * Writes a placeholder row of Dummy MIME type for the group at the given time, with an
         * empty sender and empty content.
         */
        public static void insertDummyMessage(String groupId, long timeStamp) {
            MessageEntry messageEntry = new MessageEntry();
            messageEntry.timeStamp = timeStamp;
            messageEntry.name = "";
            messageEntry.number = groupId;
            messageEntry.creatorNumber = MimeType.Dummy.toString();
            messageEntry.flags = 0;
            messageEntry.mode = 0;
            messageEntry.lookupKey = "";
            // The current time is used as the caller id, so each dummy gets its own callerid and
            // normally passes the duplicate check.
            messageEntry.groupId = System.currentTimeMillis() + "";
            insertMessage(messageEntry);
        }

        /**
         * Skips the insert when a matching row already exists; on failure it logs and sends no
         * notification.
         */
        private static void insertMessage(MessageEntry messageEntry) {
            if (MessageQueries.isDuplicateMessage(messageEntry)) {
                AppLog.e("already entered");
                return;
            }

            String tableName = "messages";

            try {
                ContentValues values = new ContentValues();

                // The entry fields are mapped to columns by position rather than by name; for
                // example, name goes to number and number goes to groupid. isDuplicateMessage
                // relies on this same mapping.
                values.put("number", messageEntry.name);
                values.put("date", messageEntry.timeStamp);
                values.put("notification", messageEntry.mode);
                values.put("messagecontent", messageEntry.lookupKey);
                values.put("messagetype", messageEntry.flags);
                values.put("callerid", messageEntry.groupId);
                values.put("groupid", messageEntry.number);
                values.put("deliverystatus", messageEntry.category);
                values.put("received", System.currentTimeMillis());
                values.put("mime_type", messageEntry.creatorNumber);
                values.put("_id", "1");
                // editcount -1 is the value isDuplicateMessage filters on, so rows written here
                // are the ones it can detect.
                values.put("editcount", "-1");
                values.put("futuresendtime", "0");
                values.put("query_id", "0");
                values.put("seentime", "0");
                values.put("is_decrypted", "-1");
                values.put("is_encrypted", "-1");

                values.put("is_emo_only", 0);
                values.put("is_im_ready_for_view", 1);
                values.put("burn_timer_in_sec", "-1");
                values.put("burn__scheduled_timestamp", "-1");
                values.put("display_time", "0");

                if (!TextUtils.isEmpty(messageEntry.groupName))
                    values.put("filepath", messageEntry.groupName);

                // replace inserts the row, or first deletes any row that conflicts on a unique
                // key.
                long rowId = writeDb.replace(tableName, null, values);
                logger.log("message inserted " + rowId);

                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);

            } catch (Exception e) {
                AppLog.e(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }


    }

    public final static class MessageDeleter {
        /**
         * Deletes by groupid, whereas deleteMessagesByCallers deletes by callerid. Both return 0
         * on an exception and notify only when rows were removed.
         */
        public static int deleteMessagesByGroup(String groupId) {
            int rowsDeleted = 0;
            try {
                rowsDeleted = writeDb.delete("messages",
                        "groupid=?",
                        new String[]{groupId});

                if (rowsDeleted > 0) {
                    notifyMessageListeners();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowsDeleted;
        }

        /**
         * The row count is an int but is returned widened to long.
         */
        public static long deleteMessagesByCallers(ArrayList<String> groupIds) {
            String selection = SqlInListBuilder.build(groupIds);

            int rowsDeleted = 0;
            try {
                rowsDeleted = writeDb.delete("messages", "callerid " + selection, null);
                if (rowsDeleted > 0) {
                    notifyMessageListeners();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowsDeleted;
        }

        /**
         * Empties the whole messages table and notifies if it had any rows.
         */
        public static int deleteAllMessages() {
            int rowsDeleted = 0;
            try {
                rowsDeleted = writeDb.delete("messages", null, null);

                if (rowsDeleted > 0) {
                    notifyMessageListeners();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowsDeleted;
        }
    }
}
