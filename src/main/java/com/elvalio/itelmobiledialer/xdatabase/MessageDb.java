/*
 * Stores, finds and deletes chat message rows in the messages table. Queries use the readable
 * handle and writes use the writable one; init sets both and must run before any other call. Each
 * insert or delete that changes rows notifies observers through XUriChangeNotifier. New rows pass
 * a duplicate check first and are then written with replace under a freshly generated _id.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.ArrayList;

public final class MessageDb {
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    private static XLogger logger;
    public static SQLiteDatabase getReadableDb(){
        return readableDb;
    }
    /**
     * Wraps notifyMessageUrisAsync so the same MESSAGE and MESSAGE_HISTORY notifications can be
     * scheduled as a Runnable.
     */
    private static Runnable refreshRunnable = () -> notifyMessageUrisAsync();

    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();

        logger = new XLogger("XDatabaseLog XMessage", XLogger.LogLevel.INFO);
    }

    private static void notifyMessageUrisAsync() {
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
    }

    static void notifyMessageUris() {
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
    }

    public static final class MessageQuery {
        // Checks whether a message with the same caller id, number and content is already stored
        static boolean hasMessage(MessageEntry messageEntry) {
            Cursor cursor = null;
            try {
                // The match compares callerid with groupId, number with name and messagecontent
                // with lookupKey, the same fields insertMessage writes to those columns. Any query
                // error counts as no match, so the insert goes ahead.
                cursor = getReadableDb().query("messages", new String[]{"_id"},
                        "callerid =? and number =? and messagecontent =?",
                        new String[]{String.valueOf(messageEntry.groupId), String.valueOf(messageEntry.name),
                                String.valueOf(messageEntry.lookupKey)},
                        null, null, null);
                return cursor.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public static Cursor queryByCallers(ArrayList<String> callerIds) {
            // The builder's text is appended right after "callerid ", so it has to supply both the
            // operator and the list. The distinct query returns every column ordered by date, and
            // the caller owns and must close the cursor.
            final String idListStr = SqlInListBuilder.build(callerIds);
            return getReadableDb().query(true, "messages", null, "callerid " + idListStr, null, null, null, "date", null);
        }

        public static long getLastMessageDate(String callerId) {
            // The callerId argument is matched against the number column, and the aggregate yields
            // one row holding the largest date for that number.
            Cursor cursor = getReadableDb().rawQuery("SELECT MAX(date) as lastMessageDate FROM messages WHERE number =?",
                    new String[]{String.valueOf(callerId)});
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                long lastMessageDate = cursor.getLong(cursor.getColumnIndex("lastMessageDate"));
                cursor.close();
                return lastMessageDate;
            }
            return -1;
        }

        public static ArrayList<String> getMessageNumbers() {
            // Collects the distinct numbers of rows whose messagetype is 0 or 1, in the order the
            // database returns them, and gives an empty list when none match.
            Cursor cursor = getReadableDb().query(true, "messages", new String[]{"number"},
                    "messagetype IN (0,1)", null, null, null, null, null);
            ArrayList<String> numbersList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    numbersList.add(number);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return numbersList;
        }
    }

    public static final class MessageWriter {
        private static void insertMessage(MessageEntry messageEntry) {
            // A row that already matches on callerid, number and content is left untouched, and no
            // notification is sent.
            if (MessageQuery.hasMessage(messageEntry)) return;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("number", messageEntry.name);
                contentValues.put("date", messageEntry.timeStamp);
                contentValues.put("notification", messageEntry.mode);
                contentValues.put("messagecontent", messageEntry.lookupKey);
                contentValues.put("messagetype", messageEntry.flags);
                contentValues.put("callerid", messageEntry.groupId);
                contentValues.put("deliverystatus", messageEntry.category);
                contentValues.put("received", System.currentTimeMillis());
                contentValues.put("mime_type", messageEntry.creatorNumber);
                // replace below keys on this fresh _id. The received column always holds the local
                // insert time, not the message's own date.
                contentValues.put("_id", NumberFormatter.generateId());
                contentValues.put("editcount", messageEntry.type);
                contentValues.put("futuresendtime", messageEntry.expireTime);
                // Fixed defaults for a new row: not yet seen or displayed, no burn timer (-1), and
                // flagged decrypted, unencrypted, ready for view and emoji-only.
                contentValues.put("seentime", 0);
                contentValues.put("display_time", 0);
                contentValues.put("burn__scheduled_timestamp", -1);
                contentValues.put("burn_timer_in_sec", -1);
                contentValues.put("is_decrypted", 1);
                contentValues.put("is_encrypted", 0);
                contentValues.put("is_im_ready_for_view", 1);
                contentValues.put("is_emo_only", 1);
                // filepath is set only when groupName has text; otherwise the column keeps the
                // table default.
                if (!TextUtils.isEmpty(messageEntry.groupName)) {
                    contentValues.put("filepath", messageEntry.groupName);
                }

                // replace either inserts the row or removes a conflicting row and then inserts
                // this one. It returns -1 on failure, which is only logged, and any exception in
                // the insert is swallowed.
                long msgId = writableDb.replace("messages", null, contentValues);
                logger.log("message inserted " + msgId);
                // Inserts notify MESSAGE and SUBSCRIBER, but not MESSAGE_HISTORY as the deleters
                // do.
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void insertEmptyMessage(String number, long time) {
            MessageEntry entry = new MessageEntry();

            entry.timeStamp = time;
            entry.name = number;
            entry.creatorNumber = MimeType.Dummy.toString();
            entry.flags = 0;
            entry.mode = 0;
            entry.lookupKey = " ";
            // The current time in milliseconds, as text, becomes the callerid, so two calls
            // normally differ and pass the duplicate check. The row stores a single-space content
            // and MimeType.Dummy as its mime type.
            entry.groupId = System.currentTimeMillis() + "";
            entry.type = 0;

            insertMessage(entry);
        }
    }

    public static final class MessageDeleter {
        public static long deleteByCallers(ArrayList<String> cidsChecked) {
            String idStr = SqlInListBuilder.build(cidsChecked);
            long result = -1;
            try {
                // Returns -1 if the delete throws, otherwise the number of rows removed. Observers
                // are notified only when at least one row was deleted.
                result = writableDb.delete("messages", " callerid " + idStr, null);
                if (result > 0) MessageDb.notifyMessageUris();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public static int deleteAllMessages() {
            int rowsDeleted = 0;
            try {
                // A null where clause removes every row. The method returns 0 both when the table
                // was already empty and when the delete failed.
                rowsDeleted = writableDb.delete("messages", null, null);
                if (rowsDeleted > 0) MessageDb.notifyMessageUris();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowsDeleted;
        }

        public static long deleteByNumber(String number) {
            int result = 0;
            try {
                // Matches the stored number exactly, with no reformatting. The count is widened to
                // long on return and stays 0 on failure.
                result = writableDb.delete("messages", "number=?", new String[]{number});
                if (result > 0) MessageDb.notifyMessageUris();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
