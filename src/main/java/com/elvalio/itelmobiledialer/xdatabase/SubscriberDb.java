/*
 * Reads and clears the subscriber table and reads the lookup table beside it. hasSubscriber
 * accepts a number in either its given or its alternate form, getLookupCursor merges lookup keys
 * and numbers from both tables, and getPresenceNote fetches one stored note. The handles come from
 * init, which must run first.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public final class SubscriberDb {
    static SQLiteDatabase readableDb;
    static SQLiteDatabase writableDb;

    private static XLogger logger;

    static void init() {
        readableDb = AppDatabase.database.getReadableDatabase();
        writableDb = AppDatabase.database.getWritableDatabase();

        logger = new XLogger("XDatabaseLog XSubscriber", XLogger.LogLevel.INFO);
    }

    public static final class SubscriberDeleter {
        public static void deleteAllSubscribers() {
            // The always-true where clause removes every row, and no change notification is sent.
            writableDb.delete("subscriber", "1=1", null);
        }
    }

    public static final class SubscriberQuery {
        // Matches the number as given or in its alternate form for the user's country code
        public static boolean hasSubscriber(String number) {
            // Null or empty input returns false before any query runs.
            if (TextUtils.isEmpty(number)) return false;

            // The alternate form comes from NumberFormatter using the session's country code, so
            // either stored spelling of the number is enough for a match.
            String altNumber = NumberFormatter.alternateForm(number, UserSession.getCountryCode());
            String query = "SELECT * FROM subscriber WHERE number = ?"
                    + " OR number = ?";

            Cursor cursor = null;
            try {
                cursor = readableDb.rawQuery(query, new String[]{String.valueOf(number), String.valueOf(altNumber)});
                // Any query failure is printed and falls through to false.
                return cursor.moveToFirst() && cursor.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
            return false;
        }

        public static Cursor getLookupCursor() {
            // UNION ALL keeps pairs that appear in both tables. The returned cursor sits on its
            // first row and the caller must close it; an empty result or an SQLiteException gives
            // null.
            String query = "SELECT lookup_key, number FROM subscriber_lookup_table UNION ALL "
                    + "SELECT lookup_key, number FROM subscriber";
            try {
                Cursor cursor = readableDb.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) return cursor;
                if (cursor != null) cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static String getPresenceNote(String number) {
            String presenceStr = "";
            Cursor cursor = null;
            try {
                cursor = readableDb.rawQuery(
                        "SELECT number, presencenote from subscriber WHERE number=?",
                        new String[]{String.valueOf(number)});
                // Only the first matching row is read. The result stays empty when no row matches
                // or the query throws, and is null if the stored note is NULL. Each note found is
                // logged at error level together with the number.
                if (cursor != null && cursor.moveToFirst()) {
                    presenceStr = cursor.getString(cursor.getColumnIndex("presencenote"));
                    Log.e("presence_ss", number+presenceStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
            return presenceStr;
        }
    }
}
