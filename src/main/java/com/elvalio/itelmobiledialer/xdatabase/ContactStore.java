/*
 * Looks up, searches and edits rows in the "contacts" table, often joined with the "subscriber"
 * table, to separate contacts who are subscribers from those who are not. init() must run first,
 * because it sets the shared read/write handles and the logger. The query methods return open
 * cursors that the caller must close; hasContact is the exception and closes its own cursor. The
 * writers update or delete rows by lookup_key and post a CONTACT change so observers can reload.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.ArrayList;

public final class ContactStore {

    static SQLiteDatabase readDb, writeDb;
    static XLogger logger;

    static void init() {
        readDb = AppDatabase.database.getReadableDatabase();
        writeDb = AppDatabase.database.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XContact", XLogger.LogLevel.INFO);
    }

    /**
     * Returns one row per matching processed_number, positioned on its first row, or null for an
     * empty array or when nothing matches; a null array throws before any query.
     */
    public static Cursor getContactsByProcessedNumbers(String[] numbers) {
        if (numbers.length == 0) return null;

        StringBuilder builder = new StringBuilder();
        builder.append(" IN (");

        for (String number : numbers) {
            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(number)))
                    .append(",");
        }
        // Drops the trailing comma: for {"123","456"} the clause becomes " IN ('123','456' ) ",
        // because sqlEscapeString wraps each value in single quotes.
        builder.deleteCharAt(builder.length() - 1);

        builder.append(" ) ");

        // GROUP BY keeps one row per processed_number even when several contacts share it.
        String query = "SELECT * FROM contacts WHERE processed_number" + builder.toString() +
                " GROUP BY processed_number";


        Cursor cursor = readDb.rawQuery(query, null, null);

        if (cursor != null && cursor.moveToFirst())
            return cursor;
        if (cursor != null) cursor.close();
        return null;
    }

    public final static class ContactWriter {
        public static int deleteContact(String lookupKey) {
            // -1 means the delete threw; 0 means no row had that lookup key.
            int nRowsAffected = -1;
            try {
                nRowsAffected = writeDb.delete("contacts", "lookup_key = ?", new String[]{lookupKey});
                if (nRowsAffected > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRowsAffected;
        }

        /**
         * Clears the favourite flag for the lookup key and notifies only when a row actually
         * changed; like deleteContact, it returns -1 on an exception.
         */
        public static int removeFavourite(String lookupKey) {
            int nRowsAffected = -1;
            try {
                ContentValues values = new ContentValues();
                values.put("is_favourite", 0);
                nRowsAffected = writeDb.update("contacts", values, "lookup_key=?", new String[]{lookupKey});

                if (nRowsAffected > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRowsAffected;
        }
    }

    public final static class ContactQuery {
        /**
         * Finds subscribers whose contact name or number contains the query, leaving out the given
         * processed numbers. A null or empty array leaves the exclusion out, and the method
         * returns null if the SQL fails.
         */
        public static Cursor searchSubscribersExcluding(String query, String[] numbers) {
            String where = "";
            if (numbers != null && numbers.length > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(" NOT IN (");

                for (String number : numbers) {
                    builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(number)))
                            .append(",");
                }
                // Removes the last comma so that, for example, {"1","2"} yields " NOT IN ('1','2')
                // ".
                builder.deleteCharAt(builder.length() - 1);

                builder.append(") ");
                where = " AND contacts.processed_number"
                        + builder.toString();

            }

            Cursor cursor = null;

            try {
                String whereClause = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?)"
                        + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null" + where;

                // The join is a LEFT JOIN, but the where clause requires a non-null contact name
                // and lookup_key, so subscribers without a matching contact row drop out. GROUP BY
                // subscriber.number keeps one row per subscriber.
                String sql = "SELECT contacts.name AS name, contacts.processed_number AS processed_number, "
                        + "contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri"
                        + " from subscriber LEFT JOIN contacts ON subscriber.number = contacts.processed_number"
                        + whereClause
                        + " GROUP BY subscriber.number ORDER BY contacts.name COLLATE LOCALIZED ASC";

                // Wrapping the query in % makes LIKE match it anywhere in the text; a query of
                // "ann" matches "Joanna".
                String like = "%" + query + "%";
                cursor = readDb.rawQuery(sql, new String[]{like, like});
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;
        }

        /**
         * Searches contacts by name, processed number or raw number, one row per processed number,
         * sorted by name. A query exception is logged and returns null.
         */
        public static Cursor searchPhoneBook(String query) {
            String userNumber = String.valueOf(UserSession.getUserNumber());
            String like = "%" + query + "%";
            String whereClause = " WHERE processed_number <> ? "
                    + " AND ( name like ? OR processed_number like ? "
                    + "OR number like ? )";

            String queryReq;
            String[] args = null;
            // An empty query lists every contact and uses no arguments; in that case the user's
            // own number is not excluded.
            if (TextUtils.isEmpty(query)) {
                queryReq = new StringBuilder().append("SELECT * FROM ")
                        .append("contacts")
                        .append(" GROUP by processed_number ")
                        .append(" ORDER BY contacts.name COLLATE LOCALIZED ASC").toString();
            } else {
                queryReq = "SELECT * FROM contacts" + whereClause
                        + " GROUP by processed_number "
                        + " ORDER BY contacts.name COLLATE LOCALIZED ASC";
                // The argument order must follow the placeholders: first the user's number for the
                // <> test, then the pattern for the three LIKE tests.
                args = new String[]{userNumber, like, like, like};
            }
            Log.i("XContact", "PhoneBookFragment: query: " + queryReq);
            Cursor cursor = null;
            try {
                cursor = readDb.rawQuery(queryReq, args);
            } catch (Exception exception) {
                logger.log(exception.getMessage());
            }
            // For result sets smaller than five rows, this logging loop leaves the cursor past its
            // last row, so callers must move it before reading.
            if (cursor != null && cursor.getCount() < 5 && cursor.moveToFirst())
                do {
                    Log.w("Contact debug: ", cursor.getCount() + cursor.getString(cursor.getColumnIndex("processed_number")) +
                            "  " + cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());
            return cursor;
        }

        /**
         * Has no try block, so SQL errors reach the caller; only rows with is_favourite=1 whose
         * name or processed number contains the query are returned.
         */
        public static Cursor searchFavourites(String query) {
            String whereClause = " (name like ? OR processed_number like ? )";
            String req = "SELECT * FROM contacts where is_favourite=1"
                    + " AND " + whereClause
                    + " group by processed_number " +
                    " ORDER BY contacts.name COLLATE LOCALIZED ASC";

            String like = "%" + query + "%";
            return readDb.rawQuery(req, new String[]{like, like});
        }

        /**
         * Same matching as searchSubscribersExcluding with no exclusion, but it also returns
         * contacts.number and groups by contacts.processed_number instead of subscriber.number.
         */
        public static Cursor searchSubscribers(String query) {
            Cursor cursor = null;
            try {
                String whereClause = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?)"
                        + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";

                String sql = "SELECT contacts.name AS name, contacts.number AS number, "
                        + "contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, "
                        + "contacts.photo_uri AS photo_uri"
                        + " from subscriber LEFT JOIN contacts ON subscriber.number = contacts.processed_number"
                        + whereClause
                        + " GROUP BY contacts.processed_number ORDER BY contacts.name COLLATE LOCALIZED ASC";

                String like = "%" + query + "%";
                cursor = readDb.rawQuery(sql, new String[]{like, like});

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;
        }

        /**
         * Builds the exclusion list as text: each number is quoted, then followed by " , ".
         */
        public static Cursor searchSubscribersNotIn(String query, ArrayList<String> numbers) {
            String processedNumbers = "";
            String s1 = "";
            Cursor cursor = null;

            if (numbers != null) {
                for (int i = 0; i < numbers.size(); i++) {
                    s1 = " " + DatabaseUtils.sqlEscapeString(String.valueOf(numbers.get(i))) + " , ";
                    processedNumbers = processedNumbers + s1;
                }
                // Cuts at the last comma: {"1","2"} gives " '1' ,  '2' , " and then " '1' ,  '2'
                // ". A null or empty list leaves the string empty, so no NOT IN clause is added.
                if (!TextUtils.isEmpty(processedNumbers) && processedNumbers.contains(","))
                    processedNumbers = processedNumbers.substring(0, processedNumbers.lastIndexOf(','));
            }

            String where;
            try {
                // lookup_key is aliased to _id because Android CursorAdapter requires a column of
                // that name.
                String sql = "SELECT contacts.name AS name, contacts.number AS number, "
                        + "contacts.processed_number AS processed_number, contacts.lookup_key AS _id, "
                        + "contacts.photo_uri AS photo_uri"
                        + " from subscriber LEFT JOIN contacts ON subscriber.number = contacts.processed_number";

                if (processedNumbers.length() > 0) {
                    where = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?)"
                            + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null and processed_number not in ( "
                            + processedNumbers + " ) ";
                } else
                    where = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?)"
                            + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null ";

                sql = sql +
                        where +
                        " GROUP BY contacts.processed_number ORDER BY contacts.name COLLATE LOCALIZED ASC";

                String like = "%" + query + "%";
                cursor = readDb.rawQuery(sql, new String[]{like, like});
                Log.w("Jordan", "Time: " + System.currentTimeMillis());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;

        }

        /**
         * Returns contacts matching the query whose processed_number is absent from the subscriber
         * table, that is, the opposite set to searchSubscribers.
         */
        public static Cursor searchNonSubscribers(String query) {
            Cursor cursor = null;
            try {
                String whereClause = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?)"
                        + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";

                // Reads contacts directly rather than through the subscriber join, and the
                // subquery does the exclusion.
                String sql = "SELECT contacts.name AS name, contacts.processed_number AS processed_number, "
                        + "contacts.number AS number, contacts.lookup_key AS lookup_key, "
                        + "contacts.photo_uri AS photo_uri from contacts"
                        + whereClause
                        + " AND processed_number NOT IN ( SELECT number from subscriber)"
                        + " GROUP BY contacts.processed_number ORDER BY contacts.name COLLATE LOCALIZED ASC";

                String like = "%" + query + "%";
                cursor = readDb.rawQuery(sql, new String[]{like, like});

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;
        }


        /**
         * Reports whether any contact has the number's processed form. A query failure is caught
         * and treated as not found, and the cursor is closed on every path.
         */
        public static boolean hasContact(String number) {

            int contactPresent = 0;
            // Normalises the input with the user's country code so that it matches the stored
            // processed_number values.
            String number_int = NumberFormatter.toProcessedNumber(number, UserSession.getCountryCode());
            String query = "SELECT * FROM contacts WHERE processed_number = ?";
            Cursor dCursor = null;
            try {
                dCursor = readDb.rawQuery(query, new String[]{String.valueOf(number_int)});
                if (dCursor.moveToFirst() && dCursor.getCount() > 0)
                    contactPresent = 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dCursor != null) dCursor.close();
            }

            return contactPresent == 1;
        }

        /**
         * Returns all rows with that lookup key, or null if the query threw; the caller closes the
         * cursor.
         */
        public static Cursor getContactByLookupKey(String lookupKey) {
            String query = "SELECT * from contacts WHERE lookup_key=?";

            Cursor cursor = null;
            try {
                cursor = readDb.rawQuery(query, new String[]{String.valueOf(lookupKey)}, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cursor;
        }
    }

    public final static class FavouriteWriter {
        /**
         * Unlike removeFavourite, this posts the CONTACT change even when no row matched; it
         * returns -1 only if the update threw.
         */
        public static int markFavourite(String lookupKey) {
            int nRowsAffected = -1;
            try {
                ContentValues values = new ContentValues();
                values.put("is_favourite", 1);
                nRowsAffected = writeDb.update("contacts", values, "lookup_key=?", new String[]{lookupKey});

                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRowsAffected;
        }
    }
}
