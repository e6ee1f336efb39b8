/*
 * Keeps one shared DataHelper over the app's SQLite database "elvaLioAppDB", opened through
 * DatabaseOpenHelper, and gathers the reads and writes for call logs, one-to-one and group
 * messages, subscribers, groups, multipart messages, top-ups, DIDs, a local copy of device
 * contacts and subscribed packages. getInstance builds the instance lazily through init, which
 * refuses while PrefsStore reports the database not ready, so callers can get null. Writers
 * usually follow a successful change with ContentResolver.notifyChange on the matching URI aliases
 * so observing cursors reload, and message inserts also run ChatRefresher and UnseenImsNotifier.
 * Most methods catch and print exceptions, falling back to null, 0, false or empty values, and
 * methods returning a Cursor leave closing it to the caller.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.MissedCallStore;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UnseenImsNotifier;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.did.DID;
import com.elvalio.itelmobiledialer.e2eencryption.KeyInfo;
import com.elvalio.itelmobiledialer.home.CallLogFragment;
import com.elvalio.itelmobiledialer.ims.GroupLookup;
import com.elvalio.itelmobiledialer.ims.emoticons.EmojiChecker;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageInfo;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ChatRefresher;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageEligibilityDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Final with a private constructor, so the only instances come from init.
 */
public final class DataHelper {
    /**
     * Public and mutable; getInstance treats a null dbHelper like a missing instance and rebuilds,
     * so clearing this field forces a fresh open on the next getInstance call.
     */
    public DatabaseOpenHelper dbHelper = null;
    public Context appContext = null;

    /**
     * Both handles are opened once in the constructor and shared by every thread using the
     * singleton; a number of methods instead ask dbHelper for a handle on each call.
     */
    public SQLiteDatabase readableDatabase;
    public SQLiteDatabase writableDatabase;

    /**
     * Each alias is the change key of the table it names; subscriberChangedUri is the contacts key,
     * since the phone book, which shows who is a subscriber, watches that one.
     */
    public static final Uri logUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.callLogUri;
    public static final Uri contactsUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.contactUri;
    public static final Uri messagesUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.messagesUri;
    public static final Uri conversationsUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.messagesUri;
    public static final Uri subscribersUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.subscriberUri;
    public static final Uri groupsUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.groupTableUri;
    public static final Uri multipartUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.rechargeUri;

    public static final Uri subscriberChangedUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.contactUri;
    public static final Uri didUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.didTableUri;

    public static final Uri topupUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.topUpLogUri;
    public static final Uri didTableUri = com.elvalio.itelmobiledialer.xdatabase.UriConstants.didTableUri;

    /**
     * Stays null until init succeeds; it is public, so code elsewhere can read or replace it
     * without going through getInstance.
     */
    public static DataHelper instance = null;


    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private Handler mainHandler = null;

    /**
     * Instances come only from init. Keeping the application context rather than the passed one
     * means the long-lived singleton holds no Activity.
     */
    private DataHelper(Context context) {
        appContext = context.getApplicationContext();

        dbHelper = new DatabaseOpenHelper(context, "elvaLioAppDB");
        AppLog.e("datahelper ready : " + dbHelper.getDatabaseName());

        // Opening both handles here makes DatabaseOpenHelper create or upgrade the schema on the
        // thread that first calls getInstance, not later on the first query.
        readableDatabase = dbHelper.getReadableDatabase();
        writableDatabase = dbHelper.getWritableDatabase();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Not synchronized itself; the two getInstance overloads call it under their lock. Each
     * successful call builds a new DataHelper with new handles and replaces instance; when
     * PrefsStore says no, instance keeps its old value, which is null on first use.
     */
    public static void init(Context context) {
        if (PrefsStore.isReadyToCreateDb()) {
            instance = new DataHelper(context);
        } else {
            AppLog.e("datahelper failed to prepare");
        }
    }

    /**
     * The class-level lock keeps two threads from both seeing null and opening the database twice.
     * Returns null while PrefsStore blocks creation, so callers must check the result.
     */
    public static synchronized DataHelper getInstance(Context context) {
        if (instance == null || instance.dbHelper == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Same as the Context overload but uses the application context held in AppContext.context,
     * which must already be set.
     */
    public static synchronized DataHelper getInstance() {
        if (instance == null || instance.dbHelper == null) {
            init(AppContext.context);
        }
        return instance;
    }

    /**
     * Each field written goes to the log column of its name (callType to call_type, isVideoCall to
     * is_video_call, callRate to call_rate, recordFilePath to record_file_path).
     * processed_number holds the number formatted with the session country code, and it is what
     * contact joins match against.
     */
    public final void insertCallLog(final ContactRecord contactRecord) {
        // Any failure, including one from the formatter or from insertMessage, is printed and
        // dropped, so the caller never learns the call was not logged.
        try {
            final int countryCode;

            ContentValues   logEntry = new ContentValues();

            // number keeps the raw form the caller supplied; processed_number below adds the
            // normalized form that searches and contact joins can also match.
            logEntry.put("number", contactRecord.number);
            logEntry.put("type", contactRecord.type);

            logEntry.put("date", contactRecord.date);
            logEntry.put("duration", contactRecord.duration);
            logEntry.put("call_type", contactRecord.callType);
            logEntry.put("is_video_call", contactRecord.isVideoCall);
            logEntry.put("call_rate", contactRecord.callRate);
            // record_file_path is only written when a path is present, so a missing or empty
            // path leaves the column at its default.
            if (!TextUtils.isEmpty(contactRecord.recordFilePath)) logEntry.put("record_file_path", contactRecord.recordFilePath);

            countryCode = UserSession.getCountryCode();

            logEntry.put("processed_number", NumberFormatter.formatNumber(contactRecord.number, countryCode));

            // insert returns the new row id or -1; only a positive id goes on to notify observers
            // and to the missed-call handling, so a failed insert changes no counters.
            long id = writableDatabase.insert("log", null, logEntry);
            if (id > 0) {
                appContext.getContentResolver().notifyChange(logUri, null);

                // Type 2 is the missed type (the texts below map 2 to "Missed ..."). The badge
                // counter only grows while the call log screen is not showing.
                if (contactRecord.type == 2 && !CallLogFragment.isShowing) { //if type missed
                    MissedCallStore.incrementMissedCalls();
                    MissedCallStore.broadcastMissedCalls();
                }

                // A missed call is also written as a message row so it appears in the conversation
                // with that number; it goes through insertMessage and thus through its duplicate
                // check and notifications.
                if (contactRecord.type == 2) {
                    MessageEntry entry = new MessageEntry();
                    entry.name = contactRecord.number;
                    entry.timeStamp = contactRecord.date;
                    // mode goes to the notification column; 0 means this row adds nothing to the
                    // SUM(notification) unread counts.
                    entry.mode = 0;
                    String type = "";

                    // This block only runs for type 2, so the nested choices resolve to "Missed
                    // video call" or "Missed audio call".
                    if (contactRecord.isVideoCall) {
                        type = contactRecord.type == 2 ? "Missed video call" :
                                contactRecord.type == 1 ? "Incoming video call" :
                                        contactRecord.type == 0 ? "Outgoing video call"
                                                : "Call through video call";
                    } else {
                        type = contactRecord.type == 2 ? "Missed audio call" :
                                contactRecord.type == 1 ? "Incoming audio call" :
                                        contactRecord.type == 0 ? "Outgoing audio call"
                                                : "Call through audio call";
                    }

                    // The text goes into messagecontent wrapped in the <<<{{<<< and >>>}}>>>
                    // markers, and insertMessage feeds the wrapped text to MimeTypeResolver to
                    // pick the mime_type column.
                    entry.lookupKey = "<<<{{<<<" + type + ">>>}}>>>";
                    // flags becomes the messagetype column in insertMessage.
                    entry.flags = 1;
                    // groupId becomes callerid; number plus current millis plus a random id makes
                    // it unique, so messageExists (which matches callerid, number, editcount and
                    // content) never treats two missed calls from one number as the same row.
                    entry.groupId = contactRecord.number + System.currentTimeMillis() + NumberFormatter.generateRandomId();
                    // category becomes the deliverystatus column.
                    entry.category = 200;
                    // A null groupName leaves filepath unset in insertMessage.
                    entry.groupName = null;
                    insertMessage(entry);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the caller's status onto a stored value: 0 gives 200, 1 gives 404, and 2 or any other
     * number keeps 100. Every messages row whose callerid matches gets the new value.
     */
    public final void updateDeliveryStatus(String callerID, int status) {
        int messageStatus = 100;

        if (status != 2) {
            if (status == 1) {
                messageStatus = 404;
            } else if (status == 0) {
                messageStatus = 200;
            }
        }

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", messageStatus);

            // update returns the number of changed rows; with no matching callerid it is 0 and
            // nobody is notified.
            int result = writableDatabase.update("messages", values, "callerid=?", new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a GroupEntry from the first messages row whose callerid equals the given id, reading
     * the group name from messagecontent, the group id from number and the creator from callerid.
     * Returns null when no row matches or the query fails.
     */
    public final GroupEntry getConversation(String groupId) {
        try {
            Cursor cursor = readableDatabase.query("messages", null, "callerid=?", new String[]{groupId}, null, null, null);

            try {
            if (cursor != null && cursor.moveToFirst()) {
                GroupEntry conversation = new GroupEntry();

                conversation.groupName = cursor.getString(cursor.getColumnIndex("messagecontent"));
                conversation.groupId = cursor.getString(cursor.getColumnIndex("number"));
                conversation.creatorNumber = cursor.getString(cursor.getColumnIndex("callerid"));

                cursor.close();
                return conversation;
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns received of the first row the query yields for this callerid (there is no ORDER BY),
     * or 0 when none. insertMessage uses it so a repeated callerid keeps its earlier received
     * time; a query exception is not caught here and reaches insertMessage's handler.
     */
    private long getLastReceivedTime(String callerID) {
        long lastReceivedTime = 0;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", new String[]{"received"}, "callerid= ?", new String[]{callerID}, null, null,
                    null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                lastReceivedTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastReceivedTime;
    }

    /**
     * Same lookup as getLastReceivedTime, on callerid whatever the parameter is called;
     * insertGroupMessage uses it for the received column of group rows.
     */
    private long getLastGroupReceivedTime(String creatorNumber) {
        long lastReceivedTime = 0;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", new String[]{"received"}, "callerid = ?", new String[]{creatorNumber}, null, null,
                    null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                lastReceivedTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastReceivedTime;
    }

    /**
     * date of the first row the query yields for the callerid, or 0 when there is none; with no
     * ORDER BY, the row chosen among several matches is up to SQLite. Query failures propagate to
     * the caller.
     */
    public final long getLastMessageDate(String callerID) {
        long lastMessageTime = 0;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", new String[]{"date"}, "callerid= ?", new String[]{callerID}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                lastMessageTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastMessageTime;
    }

    /**
     * Same query as getLastMessageDate; the parameter is matched against callerid.
     */
    public final long getLatestMessageDate(String creatorNumber) {
        long latestTime = 0;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", new String[]{"date"}, "callerid = ?", new String[]{creatorNumber}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                latestTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return latestTime;
    }

    /**
     * conversationsUri is the same URI as messagesUri, so this tells message observers and
     * subscriber observers together.
     */
    public final void notifyDataChanged() {
        appContext.getContentResolver().notifyChange(conversationsUri, null);
        appContext.getContentResolver().notifyChange(subscribersUri, null);
    }

    /**
     * Two guards: no row is written when messageExists finds one with the same callerid, number,
     * editcount and content, or when entry.type is -1. Entry fields do not match their column
     * names, so a change to this mapping must be mirrored in getFailedMessages, which reads rows
     * back into MessageEntry.
     */
    public final void insertMessage(final MessageEntry entry) {
        if (!messageExists(entry) && entry.type != -1) {
            try {
                // Computed from the stored content so mime_type follows it; a null result would
                // throw at mime.toString and be caught below.
                final MimeType mime = MimeTypeResolver.getMimeType(entry.lookupKey);

                ContentValues contentValues = new ContentValues();

                // name is stored as number, lookupKey as messagecontent, groupId as callerid and
                // category as deliverystatus.
                contentValues.put("number", entry.name);
                contentValues.put("date", entry.timeStamp);
                // display_time is the send time shifted by the session's time offset: timeStamp
                // 1,000,000 with offset 3,000 stores 997,000.
                contentValues.put("display_time", entry.timeStamp - UserSession.getTimeOffset());
                contentValues.put("notification", entry.mode);
                contentValues.put("messagecontent", entry.lookupKey);
                contentValues.put("messagetype", entry.flags);
                contentValues.put("callerid", entry.groupId);
                contentValues.put("deliverystatus", entry.category);
                contentValues.put("is_emo_only", EmojiChecker.isEmojiOnly(entry.lookupKey) ? 1 : 0);
                // priority is stored as broadcast_id, which getBroadcastId reads back.
                contentValues.put("broadcast_id", entry.priority);

                // The key and quote fields go to columns with other names: buddyPublicKey to ocid,
                // buddySeed to qcid, privateKey to quote_preview_content, filePath to
                // quote_from_user and content to quote_file_path.
                contentValues.put("ocid", entry.buddyPublicKey);
                contentValues.put("qcid", entry.buddySeed);
                contentValues.put("quote_preview_content", entry.privateKey);
                contentValues.put("quote_from_user", entry.filePath);
                contentValues.put("quote_file_path", entry.content);
                // mimeType goes to long_message and level to is_im_ready_for_view; a non-empty
                // long_message keeps a messagetype 1 row out of the conversation queries, and
                // level 1 lets it into the combined list.
                contentValues.put("long_message", entry.mimeType);
                contentValues.put("is_im_ready_for_view", entry.level);

                // Type 0 rows take the current time as received. Others reuse received from an
                // existing row with the same callerid, keeping that row's place in received order;
                // with no such row (0) they fall back to now.
                if (entry.type == 0) {
                    contentValues.put("received", System.currentTimeMillis());
                } else {
                    long received = getLastReceivedTime(entry.groupId);

                    if (received == 0) {
                        contentValues.put("received", System.currentTimeMillis());
                    } else {
                        contentValues.put("received", received);
                    }
                }

                contentValues.put("mime_type", mime.toString());
                // type goes to editcount, which is part of the duplicate check, so the same
                // content with a different type is stored as a new row.
                contentValues.put("editcount", entry.type);
                // filepath is written only for a non-empty groupName, so null or "" leaves the
                // column default.
                if (!TextUtils.isEmpty(entry.groupName)) {
                    contentValues.put("filepath", entry.groupName);
                }
                // count becomes is_encrypted and version is_decrypted; the reading queries show
                // only rows with is_decrypted 1.
                contentValues.put("is_encrypted", entry.count);
                contentValues.put("is_decrypted", entry.version);

                // Timers from 1 to 998 are treated as seconds and turned into milliseconds: 30
                // becomes 30000. Zero, negatives and 999 or more are stored unchanged. The entry
                // itself is changed, so the caller sees the new value.
                if (entry.expireTime < 999 && entry.expireTime > 0)
                    entry.expireTime = entry.expireTime * 1000;
                contentValues.put("burn_timer_in_sec", entry.expireTime);
                // replace is INSERT OR REPLACE: a row clashing on a unique constraint is replaced
                // instead of failing, and -1 signals an error.
                long result = writableDatabase.replace("messages", null, contentValues);
                if (result != -1) {
                    notifyDataChanged();
                }
                // Runs even when replace returned -1; on success message observers are told twice,
                // since conversationsUri is the same URI.
                appContext.getContentResolver().notifyChange(messagesUri, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                ChatRefresher.refresh();
                UnseenImsNotifier.broadcastUnseenIms();
            }
        }
    }

    /**
     * All subscribers, sorted by presencestate ascending, then name ignoring case. Returns null
     * when the query fails; the caller owns the cursor and must close it.
     */
    public final Cursor getSubscribers() {
        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash" +
                    " from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            // getCount makes the cursor run the query and fill its window now, on this thread,
            // instead of on first access by the caller.
            cursor.getCount();
        }

        return cursor;
    }

    /**
     * Matches number or name anywhere: word "12" becomes "%12%" and finds "+8801712" and "Ann12"
     * alike. A null word becomes the text "null" through string concatenation. Same columns and
     * order as getSubscribers.
     */
    public final Cursor searchSubscribers(String word) {
        Cursor cursor = null;
        try {
            String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash" +
                    " from subscriber where subscriber.number like ? OR subscriber.name like ?" +
                    " ORDER BY presencestate ASC, name COLLATE NOCASE ASC";
            String pattern = "%" + word + "%";
            cursor = readableDatabase.rawQuery(query, new String[]{pattern, pattern});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Walks all subscriber rows and rewrites each row's _id, name and lookup_key from the device
     * contact found for its number, so renamed or removed contacts show in the subscriber list; a
     * missing contact name is stored as "".
     */
    public final void refreshSubscriberContacts() {
        String name;
        Cursor cursor = getSubscribers();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                name = cursor.getString(cursor.getColumnIndex("name"));

                String cName = ContactUtils.getContactName(appContext, number);

                if (name != null) {
                    name.equalsIgnoreCase(cName);
                }

                // The try sits inside the loop, so one failing row is printed and the remaining
                // rows still update.
                try {
                    ContentValues values = new ContentValues();
                    values.put("_id", ContactUtils.getContactId(appContext, number));
                    String contactName = ContactUtils.getContactName(appContext, number);
                    values.put("name", contactName == null ? "" : contactName);
                    values.put("lookup_key", ContactUtils.getLookupKey(appContext, number));
                    int result = writableDatabase.update("subscriber", values, "number=?", new String[]{number});
                    // Observers are told once per updated row, so many subscribers mean many
                    // notifications.
                    if (result > 0) {
                        appContext.getContentResolver().notifyChange(messagesUri, null);
                        appContext.getContentResolver().notifyChange(subscribersUri, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        // Closed whether or not any row was read; a null cursor from getSubscribers skips both the
        // loop and this close.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Column 1 is number (column 0 is _id). Always returns a list, empty when the table is empty
     * or the query fails; an exception midway keeps the numbers read so far.
     */
    public final ArrayList<String> getSubscriberNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT _id, number from subscriber", null);

            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    numbers.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DataHelper", "getSubsciberNumbers: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return numbers;
    }

    /**
     * Runs in two steps. First it records in subscriber_lookup_table each device-contact lookup
     * key matching the number that is not stored yet. Then it adds the number to subscriber unless
     * isSubscriber already finds it exactly, in which case it returns false. It returns true when
     * the subscriber insert call completes without an exception; notifications go out only for a
     * positive row id.
     */
    public final boolean createSubscriber(String number) {
        String lookupKey;

        try {
            // When NumberFormatter reports contact data not loaded, the loader service is started;
            // this call does not wait for it.
            if (!NumberFormatter.isContactDataLoaded()) {
                appContext.startService(new Intent(appContext, CommonDataLoaderService.class));
            }

            // Uri.encode keeps "+" and other reserved characters of the number intact inside the
            // path segment of the PhoneLookup filter URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.LOOKUP_KEY
            };

            Cursor contactCursor = appContext.getContentResolver().query(uri, projection, null, null, null);

            // PhoneLookup can return several contacts for one number, so each lookup key gets its
            // own row; the inner try lets one failed key pass without losing the others.
            if (contactCursor != null && contactCursor.moveToFirst()) {
                do {
                    try {
                        lookupKey = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));

                        if (!subscriberLookupExists(lookupKey)) {
                            ContentValues values = new ContentValues();

                            values.put("number", number);
                            values.put("lookup_key", lookupKey);

                            writableDatabase.insert("subscriber_lookup_table", null, values);

                            appContext.getContentResolver().notifyChange(subscribersUri, null);

                            Log.i("datahelper", "createSubscriberLookup subsciber added " + number);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (contactCursor.moveToNext());
            }

            if (contactCursor != null) {
                contactCursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Exact-match check, unlike hasSubscriber's suffix match: "+8801" and "8801" count as
        // different numbers here.
        if (isSubscriber(number)) {
            Log.e("DataHelper", "got Subscriber: returning...");
            return false;
        }

        try {
            ContentValues values = new ContentValues();

            values.put("number", number);
            values.put("_id", ContactUtils.getContactId(appContext, number));
            String contactName = ContactUtils.getContactName(appContext, number);
            values.put("name", contactName == null ? "" : contactName);
            // presencenote gets a single space rather than null.
            values.put("presencenote", " ");
            values.put("lookup_key", ContactUtils.getLookupKey(appContext, number));

            long result = readableDatabase.insert("subscriber", null, values);

            if (result > 0) {
                appContext.getContentResolver().notifyChange(subscribersUri, null);
                appContext.getContentResolver().notifyChange(subscriberChangedUri, null);

                Log.i("datahelper", "subsciber added " + number);
            }

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("DataHelper", "CreateSubscriber: ", ex);
        }

        return false;
    }

    /**
     * Creates or rewrites a group row. An empty name becomes "Group Chat"; a null name throws
     * before the try and reaches the caller. numbers is stored as given and getGroupMemberNumbers
     * later splits it on ";". member is set to 1, which markGroupLeft sets to 0. creatorNumber and
     * group_type are written only when non-empty, otherwise keeping the column default.
     */
    public final void createGroup(String groupId, String groupName, String numbers, String creatorNumber, int creator, String groupType, int isEncryptedGroup) {
        Log.v("DataHelper", "createGroup");
        if (groupName.length() == 0) {
            groupName = "Group Chat";
        }
        try {
            ContentValues values = new ContentValues();

            values.put("number", numbers);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            values.put("member", 1);
            if (!TextUtils.isEmpty(creatorNumber)) {
                values.put("creatorNumber", creatorNumber);
            }
            if (groupType != null && groupType.length() > 0) {
                values.put("group_type", groupType);
            }
            values.put("is_encrypted_group", isEncryptedGroup);

            // replace overwrites an existing row only when a unique constraint on group_table
            // clashes; without one, creating the same groupid again adds a second row.
            long result = writableDatabase.replace("group_table", null, values);

            if (result != -1) {
                notifyDataChanged();
            }

            // Logged after any replace that did not throw, including one that returned -1.
            Log.i("datahelper", "group added " + groupName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when at least one subscriber_lookup_table row holds the key; false when none or when
     * the query throws, which makes createSubscriber go ahead and insert.
     */
    private boolean subscriberLookupExists(String lookupKey) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("subscriber_lookup_table", new String[]{"lookup_key"}, "lookup_key =?", new String[]{lookupKey}, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * insertGroupMessage writes entry.groupId to callerid and entry.number to groupid, so the
     * event's callId becomes the row's callerid and groupId its groupid. flags 2 and the number
     * "system" mark it as a system row.
     */
    public final void insertSystemMessage(final String callId, final String groupId, final String desc, final long time, final short notification) {
        final MessageEntry entry = new MessageEntry();
        // "system" becomes the number column, where user messages hold the sender.
        entry.name = "system";
        entry.number = groupId;
        // flags 2 takes the row through insertGroupMessage without the eligibility step, which
        // runs only for flags 0.
        entry.flags = 2;
        entry.timeStamp = time;
        entry.lookupKey = desc;
        entry.groupId = callId;
        // notification decides whether the system line adds to the unread sums.
        entry.mode = notification;

        // Goes through the group path, so its duplicate check applies: the same callId, "system",
        // type and text stored twice yields one row.
        insertGroupMessage(entry);
    }

    /**
     * Sets member to 0 instead of deleting the group, so groupExists still returns true and
     * getGroupMemberCount then returns 0. Putting groupid back with its own value leaves the key
     * unchanged.
     */
    public final void markGroupLeft(String groupId) {
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("member", 0);

            int result = writableDatabase.update("group_table", values, "groupid = ?", new String[]{groupId});
            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the whole number column (the semicolon-joined member list read by
     * getGroupMemberNumbers) on every row with that groupid; returns the changed row count, 0 when
     * the group is missing or the update fails.
     */
    public final int updateGroupMember(String groupId, String number) {
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("number", number);

            result = writableDatabase.update("group_table", values, "groupid = ?", new String[]{groupId});
            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Name of the first matching group row, or null when there is none or the query fails.
     */
    public final String getGroupName(String groupId) {
        String groupName = null;

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT groupname FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});

            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();
            if (count > 0) {
                groupName = cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.moveToFirst();
            cursor.close();
        }

        return groupName;
    }

    /**
     * Returns the creator column of the first row for the group, or 1 when no row exists, so an
     * unknown group reads as creator value 1.
     */
    public final int getGroupCreator(String groupId) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = readableDatabase.rawQuery("SELECT creator FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});

            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.moveToFirst();
        }
        if (count == 0) {
            cursor.close();
            return 1;
        }

        int creator = cursor.getInt(0);
        cursor.close();
        return creator;
    }

    /**
     * Returns the member column of the first row, or 0 without a row. In this class that column is
     * only written as 1 by createGroup and 0 by markGroupLeft, so the result works as a membership
     * flag.
     */
    public final int getGroupMemberCount(String groupId) {
        int count = 0;

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT member FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});

            int cursorCount = 0;
            if (cursor != null) {
                cursorCount = cursor.getCount();
            }

            cursor.moveToFirst();
            if (cursorCount != 0) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.moveToFirst();
            cursor.close();
        }

        return count;
    }

    /**
     * Splits the stored member list on ";": "111;222;333" gives three numbers. Returns null when
     * the group is missing or the query throws.
     */
    public final String[] getGroupMemberNumbers(String groupId) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT number FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String query = cursor.getString(0);
            cursor.close();
            return query.split(";");
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Group counterpart of insertMessage: the same duplicate and type -1 guards, but entry.number
     * is stored as groupid, received comes through getLastGroupReceivedTime, broadcast_id is not
     * written, and observers are notified only through the eligibility step below; ChatRefresher
     * and the unseen broadcast still run in finally.
     */
    public final void insertGroupMessage(final MessageEntry entry) {
        AppLog.e("createGroupMessageLog");
        if (!groupMessageExists(entry) && entry.type != -1) {
            AppLog.e("createGroupMessageLog >>");

            try {
                MimeType mime = MimeTypeResolver.getMimeType(entry.lookupKey);

                ContentValues contentValues = new ContentValues();
                contentValues.put("number", entry.name);
                contentValues.put("date", entry.timeStamp);
                contentValues.put("display_time", entry.timeStamp - UserSession.getTimeOffset());
                contentValues.put("notification", entry.mode);

                contentValues.put("messagecontent", entry.lookupKey);
                contentValues.put("messagetype", entry.flags);
                // entry.number holds the group id and entry.groupId the message's callerid; the
                // two names are crossed relative to their columns.
                contentValues.put("groupid", entry.number);
                contentValues.put("callerid", entry.groupId);
                contentValues.put("deliverystatus", entry.category);

                // Same received rule as one-to-one rows: type 0 takes now, others reuse received
                // of the existing callerid row, or now when there is none.
                if (entry.type == 0) {
                    contentValues.put("received", System.currentTimeMillis());
                } else {
                    long received = getLastGroupReceivedTime(entry.groupId);

                    if (received == 0) {
                        contentValues.put("received", System.currentTimeMillis());
                    } else {
                        contentValues.put("received", received);
                    }
                }

                contentValues.put("mime_type", mime.toString());
                contentValues.put("is_emo_only", EmojiChecker.isEmojiOnly(entry.lookupKey) ? 1 : 0);

                contentValues.put("ocid", entry.buddyPublicKey);
                contentValues.put("qcid", entry.buddySeed);
                contentValues.put("quote_preview_content", entry.privateKey);
                contentValues.put("quote_from_user", entry.filePath);
                contentValues.put("quote_file_path", entry.content);

                contentValues.put("editcount", entry.type);
                if (!TextUtils.isEmpty(entry.groupName)) {
                    contentValues.put("filepath", entry.groupName);
                }
                contentValues.put("is_encrypted", entry.count);
                contentValues.put("is_decrypted", entry.version);
                contentValues.put("long_message", entry.mimeType);
                contentValues.put("is_im_ready_for_view", entry.level);

                // Same seconds-to-milliseconds step as insertMessage: 45 becomes 45000, while 999
                // or more is kept.
                if (entry.expireTime < 999 && entry.expireTime > 0)
                    entry.expireTime = entry.expireTime * 1000;
                contentValues.put("burn_timer_in_sec", entry.expireTime);

                long result = writableDatabase.replace("messages", null, contentValues);

                Log.d("message inserted", result + "");

                // flags 0 rows also get an eligibility record for the group and callerid. Its
                // count comes from DialerCache.unreadCounts for the group when cached, otherwise
                // from GroupLookup's memberCountButMe.
                if (entry.flags == 0) {
                    int unreadMessageCount = 0;
                    if (DialerCache.unreadCounts.containsKey(entry.number)) {
                        unreadMessageCount = DialerCache.unreadCounts.get(entry.number);
                    } else {
                        unreadMessageCount = GroupLookup.find(appContext, entry.number).memberCountButMe;
                    }

                    long affectedRows = GroupMessageEligibilityDb.GroupEligibilityWriter.insertEligibility(entry.number, entry.groupId, unreadMessageCount);
                    // Observers are told only when the eligibility insert changed rows; for other
                    // flags this method writes the message row without a notify.
                    if (affectedRows > 0) {
                        notifyDataChanged();
                        appContext.getContentResolver().notifyChange(messagesUri, null);
                    }

                    AppLog.e("affectedRows = " + affectedRows);
                } else {
                    AppLog.e("received");
                }
            } catch (Exception ex) {
                AppLog.e(ex.getLocalizedMessage());
                ex.printStackTrace();
            } finally {
                ChatRefresher.refresh();
                UnseenImsNotifier.broadcastUnseenIms();
            }
        } else {
            AppLog.e("createGroupMessageLog never imagined");
        }
    }

    /**
     * Same match as messageExists: callerid, number and content are bound, editcount is pasted
     * into the SQL as an int. Returns false when the query fails, so a failing check lets the
     * insert proceed.
     */
    private boolean groupMessageExists(final MessageEntry entry) {
        boolean status = false;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", new String[]{"_id"}, "callerid =? and number =? and editcount =" + entry.type + " and messagecontent =?", new String[]{entry.groupId, entry.name, entry.lookupKey}, null, null, null);

            if (cursor.getCount() > 0) {
                status = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return status;
    }

    /**
     * One row per conversation: messages with is_im_ready_for_view = 1 are grouped by groupid, or
     * by number when groupid is null, with unread_count as SUM(notification) and message_count as
     * the row count. name is the groupname for group rows and the contact name matching
     * processed_number for one-to-one rows. Newest received first; null when the query fails.
     */
    public final Cursor getCombinedMessageLogs() {
        Cursor cursor = null;

        try {
            String cond = "";
            SharedPreferences pref = appContext.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

            // With the integratewithsms preference off, rows with messagetype 4 are left out; the
            // same switch appears in the search and count queries below.
            if (!pref.getBoolean("integratewithsms", false)) {
                cond = " AND messagetype != 4";
            }

            String query = "SELECT m.groupid, m.number, " +
                    "mime_type, messagecontent, " +
                    "callerid, messagetype, deliverystatus,  received, " +
                    "Max(date) as date, " +
                    "SUM(notification) as unread_count, COUNT(messagecontent) as message_count, " +
                    "CASE when m.groupid is null then (select name from contacts c where c.processed_number=m.number) else (select groupname from group_table gt where gt.groupid=m.groupid) END as name, " +
                    "display_time, long_message, filepath, broadcast_id " +
                    "FROM messages m where m.is_im_ready_for_view = 1 " + cond + " GROUP BY IFNULL(m.groupid,m.number) HAVING m.date = max(m.date) ORDER BY received DESC";

            Log.d("DataHelper", "getCombinedMessageLogs: Query: " + query);
            cursor = readableDatabase.rawQuery(query, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null && !cursor.isClosed()) {
            Log.v("DataHelper", "Combined messages count: " + cursor.getCount());

            // The last row has the oldest received time; its date is saved under
            // MAIN_HISTORY_OLDEST_TIMESTAMP. commit writes the preference synchronously on this
            // thread.
            if (cursor.moveToLast()) {
                appContext.getSharedPreferences("SalamDialer",
                        0).edit().putLong("MAIN_HISTORY_OLDEST_TIMESTAMP", cursor.getLong(cursor.getColumnIndex("date"))).commit();
            }
        }

        return cursor;
    }

    /**
     * Sums the notification column over the messages and returns it as text: rows with 1, 0, 1
     * give "2". SUM over no rows is NULL, so an empty table gives null, as does a failed query.
     */
    public final String getUnseenMessageCount() {
        Cursor cursor = null;

        try {
            String cond = "";

            SharedPreferences pref = appContext.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

            if (!pref.getBoolean("integratewithsms", false)) {
                cond = "where messagetype != 4";
            }

            String query = "SELECT SUM(notification) as unseen_message_count FROM( SELECT notification FROM messages " + cond + " )";

            cursor = readableDatabase.rawQuery(query, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        if (cursor != null && cursor.moveToFirst()) {
            String result = cursor.getString(cursor.getColumnIndex("unseen_message_count"));
            Log.d("unseen_count", "unseen message count " + result);
            cursor.close();
            return result;
        }

        return null;
    }

    /**
     * Multipart rows for a number that are still undecrypted and incoming; insertMultipart stores
     * callCount in is_decrypted and retryCount in is_outgoing, so both must be 0 to match.
     */
    public final Cursor getMultipartByNumber(String number) {
        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM multipartmessages  Where  number =? AND is_decrypted = 0 AND is_outgoing = 0 ", new String[]{String.valueOf(number)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same filter as getMultipartByNumber, keyed on the groupid column.
     */
    public final Cursor getMultipartByGroup(String callerId) {
        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM multipartmessages WHERE groupid= ? AND is_decrypted = 0 AND is_outgoing = 0 ", new String[]{String.valueOf(callerId)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Every part sharing one calleridlocal value, which insertMultipart takes from
     * ContactInfo.displayName, whatever its decryption or direction.
     */
    public final Cursor getMultipartByCallerId(String callerId) {
        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM multipartmessages WHERE calleridlocal= ?", new String[]{String.valueOf(callerId)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Two searches joined by UNION. The first covers one-to-one rows (groupid null), grouped by
     * number, joined to a contacts copy collapsed to one row per processed_number for the name.
     * The second covers group rows joined to group_table for the group name, grouped by groupid.
     * Each half matches number, content and name, so six copies of the pattern are bound, three
     * per half in order.
     */
    public final Cursor searchAllMessages(String word) {
        Cursor cursor = null;
        try {
            String cond = "";
            SharedPreferences pref = appContext.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

            // Appended to the one-to-one half only; group rows with messagetype 4 stay in the
            // result.
            if (!pref.getBoolean("integratewithsms", false)) {
                cond = " and messagetype != 4";
            }

            String query = "SELECT Max(m._id) as _id, null as groupid," +
                    "m.callerid as callerid, m.number as number," +
                    "mime_type, messagecontent, " +
                    "messagetype, deliverystatus, received, " +
                    "Max(m.date) as date, " +
                    "SUM(m.notification) as unread_count, COUNT(m.messagecontent) as message_count, " +
                    "c.name as name, " +
                    "display_time, long_message, filepath,  broadcast_id " +
                    "FROM  messages m LEFT JOIN (SELECT * FROM contacts a GROUP BY a.processed_number) c on m.number=c.processed_number " +
                    "WHERE (m.number like ? OR m.messagecontent like ? OR c.name like ? " +
                    "AND m.is_im_ready_for_view = 1) and m.groupid is null" + cond + " GROUP BY m.number HAVING m.date = max(m.date) UNION " +
                    "SELECT Max(gm._id) as _id, gm.groupid as groupid," +
                    "gm.callerid as callerid, gm.number as number ," +
                    "mime_type, messagecontent, " +
                    "messagetype, deliverystatus, received, " +
                    "Max(gm.date) as date, " +
                    "SUM(gm.notification) as unread_count, COUNT(gm.messagecontent) as message_count, " +
                    "gt.groupname as name, " +
                    "display_time, long_message, filepath, broadcast_id " +
                    "FROM messages gm " +
                    "JOIN group_table gt on gm.groupid=gt.groupid " +
                    "WHERE " +
                    "(gm.number like ? OR gm.messagecontent like ? OR gt.groupname like ?  AND gm.is_im_ready_for_view = 1) GROUP BY gm.groupid HAVING gm.date = max(gm.date)";

            Log.i("DataHelper", "SearchImsSmsAndGroupMessages query: " + query);

            String pattern = "%" + word + "%";
            cursor = readableDatabase.rawQuery(query, new String[]{pattern, pattern, pattern, pattern, pattern, pattern});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Like searchAllMessages but matching only number and name, not content, so four pattern
     * copies are bound: number and contact name for one-to-one rows, then number and group name
     * for group rows.
     */
    public final Cursor searchMessagesByNameOrNumber(String word) {
        Cursor cursor = null;
        try {
            String cond = "";
            SharedPreferences pref = appContext.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

            if (!pref.getBoolean("integratewithsms", false)) {
                cond = " and messagetype != 4";
            }

            String query = "SELECT Max(m._id) as _id, null as groupid," +
                    "m.callerid as callerid, m.number as number," +
                    "mime_type, messagecontent, " +
                    "messagetype, deliverystatus, received, " +
                    "Max(m.date) as date, " +
                    "SUM(m.notification) as unread_count, COUNT(m.messagecontent) as message_count, " +
                    "c.name as name, " +
                    "display_time, long_message, filepath,  broadcast_id " +
                    "FROM  messages m LEFT JOIN (SELECT * FROM contacts a GROUP BY a.processed_number) c on m.number=c.processed_number " +
                    "WHERE (m.number like ? OR c.name like ? AND m.is_im_ready_for_view = 1) and m.groupid is null" + cond + " GROUP BY m.number HAVING m.date = max(m.date) UNION " +
                    "SELECT Max(gm._id) as _id, gm.groupid as groupid," +
                    "gm.callerid as callerid, gm.number as number ," +
                    "mime_type, messagecontent, " +
                    "messagetype, deliverystatus, received, " +
                    "Max(gm.date) as date, " +
                    "SUM(gm.notification) as unread_count, COUNT(gm.messagecontent) as message_count, " +
                    "gt.groupname as name, " +
                    "display_time, long_message, filepath, broadcast_id " +
                    "FROM messages gm " +
                    "JOIN group_table gt on gm.groupid=gt.groupid " +
                    "WHERE " +
                    "(gm.number like ? OR gt.groupname like ?  AND gm.is_im_ready_for_view = 1) GROUP BY gm.groupid HAVING gm.date = max(gm.date)";

            Log.i("DataHelper", "SearchImsSmsAndGroupMessages query: " + query);

            String pattern = "%" + word + "%";
            cursor = readableDatabase.rawQuery(query, new String[]{pattern, pattern, pattern, pattern});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            Log.e("kfjl", cursor.getCount() + "");
            cursor.getCount();
        }

        return cursor;
    }

    /**
     * Decrypted group rows, oldest first. A messagetype 1 row passes only while long_message is
     * null, "" or the text "null"; other message types pass whatever their long_message.
     * updateFilePath empties long_message, which lets such rows in.
     */
    public final Cursor getGroupMessages(String groupID) {
        Cursor cursor = null;
        try {
            String query = "select * from messages where groupid=? and   " +
                    " ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 ) " +
                    "and  is_decrypted=1 order by date asc ";

            cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(groupID)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();

            // Rows are ascending by date, so the first is the oldest; its date is saved under
            // USER_HISTORY_OLDEST_TIMESTAMP.
            if (cursor.moveToFirst()) {
                appContext.getSharedPreferences("SalamDialer",
                        0).edit().putLong("USER_HISTORY_OLDEST_TIMESTAMP", cursor.getLong(cursor.getColumnIndex("date"))).commit();
            }
        }

        return cursor;
    }

    /**
     * Number of the newest log row by date, or "" for an empty log. The "limit 1" rides inside the
     * orderBy argument, which query appends after ORDER BY. Query exceptions propagate to the
     * caller.
     */
    public final String getLastCallerNumber() {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("log", new String[]{"number"}, null, null, null, null, "date desc limit 1");

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Duplicate test for insertMessage and saveMessage: a row with the same callerid, number,
     * editcount and content. False when the query fails, which lets the insert proceed.
     */
    private boolean messageExists(final MessageEntry entry) {
        boolean status = false;
        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", new String[]{"_id"}, "callerid =? and number =? and editcount =" + entry.type + " and messagecontent =?",
                    new String[]{entry.groupId, entry.name, entry.lookupKey}, null, null, null);

            if (cursor.getCount() > 0) {
                status = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return status;
    }

    /**
     * True only when a subscriber row both carries the lookup key the device contacts give for the
     * normalized number and ends with that number, so a subscriber stored under another contact
     * does not count.
     */
    public final boolean hasSubscriberWithLookupKey(String number) {
        boolean hasSubscriber = false;

        Cursor cursor = null;

        String lookupKey = ContactUtils.getLookupKey(appContext, normalizeNumber(number));

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"_id"}, "lookup_key =? and number like ?", new String[]{lookupKey, "%" + normalizeNumber(number)}, null, null, null);

            if (cursor.getCount() > 0) {
                hasSubscriber = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasSubscriber;
    }

    /** The number of the latest outgoing call (log type 3), or "" with none: the dial pad's redial. */
    public final String getLastDialedNumber() {
        try (Cursor cursor = readableDatabase.rawQuery(
                "select number from log where type = ? order by date desc limit 1", new String[]{"3"})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * The number under which a dialled number chats: the app user's subscriber number that ends
     * with it (as hasSubscriber matches), else the number as given.
     */
    public final String getImId(String number) {
        try (Cursor cursor = readableDatabase.rawQuery("select number from subscriber where number like ?",
                new String[]{"%" + normalizeNumber(number)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : number;
        }
    }

    /**
     * Suffix match after normalizeNumber: "0044123" becomes "44123", and "%44123" matches a stored
     * "+44123" or "0044123". A null or empty number gives "%", which matches any subscriber.
     */
    public final boolean hasSubscriber(String number) {
        boolean hasSubscriber = false;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"_id"}, "number like ?", new String[]{"%" + normalizeNumber(number)}, null, null, null);

            if (cursor.getCount() > 0) {
                hasSubscriber = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasSubscriber;
    }

    /**
     * Same query and result as hasSubscriber.
     */
    public final boolean isSubscriberNumberMatch(String number) {
        boolean hasSubscriber = false;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"_id"}, "number like ?", new String[]{"%" + normalizeNumber(number)}, null, null, null);

            if (cursor.getCount() > 0) {
                hasSubscriber = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasSubscriber;
    }

    /**
     * Strips at most one leading prefix, tested in this order: "+", "00", "011", "0". "+8801"
     * gives "8801", "0044" gives "44", "01144" gives "44" (it does not start with "00"), "0171"
     * gives "171". null gives "", and a number without these prefixes comes back unchanged.
     */
    private static String normalizeNumber(final String number) {
        if (number == null) {
            return "";
        }

        if (number.startsWith("+")) {
            return number.substring(1);
        }

        if (number.startsWith("00")) {
            return number.substring(2);
        }

        if (number.startsWith("011")) {
            return number.substring(3);
        }

        if (number.startsWith("0")) {
            return number.substring(1);
        }

        return number;
    }

    /**
     * Exact equality with no normalization: "+44123" does not match a stored "44123". Same result
     * as isSubscriber.
     */
    public final boolean hasSubscriberExact(String number) {
        boolean hasSubscriber = false;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"number"}, "number = ?", new String[]{number}, null, null, null);

            if (cursor.getCount() > 0) {
                hasSubscriber = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasSubscriber;
    }

    /**
     * Returns the stored subscriber number that carries the contact lookup key for the normalized
     * number and ends with the number as given (not normalized); without such a row it returns the
     * normalized number, so "+8801" with no match gives "8801".
     */
    public final String resolveSubscriberNumber(String number) {
        String result = null;

        Cursor cursor = null;

        String lookupKey = ContactUtils.getLookupKey(appContext, normalizeNumber(number));

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"_id", "number"}, "lookup_key =? and number like ?", new String[]{lookupKey, "%" + number}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (result != null) {
            return result;
        } else {
            return normalizeNumber(number);
        }
    }

    /**
     * True when group_table holds the id, including groups marked left by markGroupLeft; false on
     * query failure.
     */
    public final boolean groupExists(String groupid) {
        boolean hasGroup = false;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("group_table", new String[]{"groupid"}, "groupid =?", new String[]{groupid}, null, null, null);

            if (cursor.getCount() > 0) {
                hasGroup = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasGroup;
    }

    /**
     * Exact match on number; createSubscriber uses it to refuse a second row for the same text.
     */
    public final boolean isSubscriber(String number) {
        boolean hasSubscriber = false;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"_id"}, "number =?", new String[]{number}, null, null, null);

            if (cursor.getCount() > 0) {
                hasSubscriber = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasSubscriber;
    }

    /**
     * subscriberimagehash of the matching row, or null when the number is unknown, the column is
     * null or the query fails.
     */
    public final String getSubscriberImageHash(String number) {
        String imageHash = null;
        Cursor cursor;
        try {
            cursor = readableDatabase.query("subscriber", new String[]{"subscriberimagehash"}, "number=?", new String[]{number}, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return imageHash;
        }

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            imageHash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return imageHash;
    }

    /**
     * Sets presencestate to 4 on every subscriber row ("1=1" selects all). Synchronized on the
     * instance, so two resets never overlap. No observer is notified.
     */
    public final synchronized void resetSubscriberPresence() {
        long startTime = System.currentTimeMillis();
        Log.i("DataHelper", "in resetSubscriber time:" + System.currentTimeMillis());
        try {
            ContentValues values = new ContentValues();
            values.put("presencestate", 4);
            int afectedCount = 0;
            afectedCount = writableDatabase.update("subscriber", values, "1=1", null);
            Log.i("DataHelper", "resetSubscriber. Updated rows: " + afectedCount + " time: " + (System.currentTimeMillis() - startTime));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * presencestate for the exact number; 0 when there is no row or the query fails.
     */
    public final int getSubscriberPresenceState(String number) {
        int subscriberState = 0;
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select presencestate from subscriber where number=?", new String[]{number});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                subscriberState = cursor.getInt(cursor.getColumnIndex("presencestate"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return subscriberState;
    }

    /**
     * Sets notification to 0 on every row whose number column matches, which removes them from
     * each SUM(notification) unread count; the refresh and unseen broadcast run even when nothing
     * changed.
     */
    public final void clearMessageNotifications(String recipientNumber) {

        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short) 0);

            int result = writableDatabase.update("messages", values, "number=?", new String[]{String.valueOf(recipientNumber)});
            // messagesUri is notified before the row check, and again through notifyDataChanged
            // when rows changed.
            appContext.getContentResolver().notifyChange(messagesUri, null);

            if (result > 0) {
                notifyDataChanged();
            }

            ChatRefresher.refresh();
            UnseenImsNotifier.broadcastUnseenIms();

            Log.d("unseen_count", "called in updatemessagenotification ");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group counterpart: zeroes notification on all rows of the groupid, then refreshes and
     * broadcasts whatever the count.
     */
    public final void clearGroupMessageNotifications(String groupID) {
        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short) 0);

            int result = writableDatabase.update("messages", values, "groupid=?", new String[]{String.valueOf(groupID)});
            appContext.getContentResolver().notifyChange(messagesUri, null);

            if (result > 0) {
                notifyDataChanged();
            }

            ChatRefresher.refresh();
            UnseenImsNotifier.broadcastUnseenIms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the cursor already on its first row, or null after closing it when the group is
     * missing. Query exceptions are not caught here.
     */
    public final Cursor getGroup(String groupID) {
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM group_table where groupid = ?", new String[]{String.valueOf(groupID)});

        if (cursor.moveToFirst()) {
            return cursor;
        }

        cursor.close();
        return null;
    }

    /**
     * All groups, with the returned cursor on its first row; null when the table is empty or the
     * query fails.
     */
    public final Cursor getAllGroups() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM group_table", null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getGroupName, reading the column by name; null when the group is missing or
     * on failure.
     */
    public final String lookupGroupName(String groupId) {
        String result = null;
        try {
            Cursor cursor = readableDatabase.rawQuery("SELECT  groupname FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("groupname"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Counts the group's rows with notification 1 and a messagetype other than 0; 0 when none or
     * on failure.
     */
    public final int countUnseenGroupNotifications(String groupId) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select count(notification) as cnt from messages where groupid=? and messagetype <>0 and notification =1", new String[]{groupId});

            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Rows with messagetype 1, deliverystatus 200 or 3210 and content containing "sendFILE:{{{".
     * null when the query fails.
     */
    public final Cursor getSendingFiles() {
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT   callerid,  filepath, deliverystatus FROM messages " +
                    "WHERE  deliverystatus IN(200, 3210)  AND messagetype = 1 AND ( messagecontent like '%sendFILE:{{{%' )  ", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();
        }

        return cursor;
    }

    /**
     * Same rows as getSendingFiles, with deliverystatus and filepath in the other column order and
     * without the early getCount.
     */
    public final Cursor getSendingFilesFallback() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT   callerid,  deliverystatus, filepath FROM messages" +
                    " WHERE  deliverystatus IN( 200, 3210 ) AND  messagetype = 1 AND ( messagecontent like '%sendFILE:{{{%' )  ", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Stores status as given on every row with the callerid, with none of the mapping
     * updateDeliveryStatus applies.
     */
    public final void updateGroupMessageDeliveryStatus(String callerID, int status) {
        Log.v("fileTransfer", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", status);

            int result = writableDatabase.update("messages", values, "callerid=?", new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same update as updateGroupMessageDeliveryStatus; the final log line is written whether or
     * not the update failed.
     */
    public final void updateDeliveryStatusForFile(String callerID, int status) {
        Log.v("DevLog", "fileTransfer updateDeliveryStatus");
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", status);

            int result = writableDatabase.update("messages", values, "callerid=?", new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.v("fileTransfer", "updateDeliveryStatus successful");
    }

    /**
     * Top-up log rows, newest first; null when the query fails.
     */
    public final Cursor getTopupLogs() {
        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("topuplog", new String[]{"_id", "topupid", "number", "amount", "status", "date"}, null, null, null, null, "date desc");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        if (cursor != null) {
            cursor.getCount();
        }

        return cursor;
    }

    /**
     * topupid of every row with status 2 or 3, in an array sized from the row count: three such
     * rows give an array of three. An empty match gives an empty array, and a failing query
     * returns null.
     */
    public final String[] getPendingTopupIds() {
        Cursor cursor = null;
        String[] topupIds = null;

        try {
            cursor = readableDatabase.rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);

            topupIds = new String[cursor.getCount()];

            if (cursor.moveToFirst()) {

                // Writes one id per row and leaves through break once moveToNext reports no
                // further row, so index never passes getCount.
                for (int index = 0; ; ) {
                    topupIds[index++] = cursor.getString(0);

                    if (cursor.moveToNext()) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return topupIds;
    }

    /**
     * Starts from subscribers and pulls the matching contact name, processed number, lookup key
     * and photo; the filter needs contacts.name and lookup_key non-null, so only subscribers with
     * a device contact match. GROUP BY subscriber.number gives one row per subscriber, and
     * LOCALIZED collation sorts names by device locale. Only SQLException is caught.
     */
    public final Cursor searchContacts(final String word) {
        Cursor cursor = null;

        try {
            final String filter = " WHERE (contacts.name LIKE ? OR " +
                    "contacts.number LIKE ?) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
            final String query = "SELECT contacts.name AS name, contacts.processed_number AS processed_number, " +
                    "contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri from subscriber " +
                    "LEFT JOIN contacts ON subscriber.number = contacts.processed_number" + filter + " GROUP BY subscriber.number ORDER BY contacts.name COLLATE LOCALIZED ASC";

            final String pattern = "%" + word + "%";
            cursor = readableDatabase.rawQuery(query, new String[]{pattern, pattern});
        } catch (final SQLException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Deletes every messages row with the callerid; observers are told only when rows were
     * removed.
     */
    public final void deleteMessagesByCallerId(String callerID) {

        try {
            final String where = "callerid = ?";
            final int result = writableDatabase.delete("messages", where, new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every log row with its contact name and photo (joined on raw or processed number) and
     * subscribed_number, null when no subscriber matches. The joins can repeat a log row, so the
     * outer GROUP BY temp._id keeps one per call; newest first.
     */
    public final Cursor searchCallLogs(String word) {
        Cursor cursor = null;

        try {
            String query = "SELECT * from (SELECT l._id as _id, l.number as number, l.type as type, l.call_type as call_type, " +
                    "is_video_call, call_rate, l.date as date, l.duration as duration, c.name as name, c.photo_uri as photo_uri, " +
                    "s.number as subscribed_number, c.lookup_key as lookup_key " +
                    " FROM log l LEFT JOIN contacts c ON (l.number = c.processed_number OR l.processed_number=c.processed_number) LEFT JOIN subscriber s ON s.number = l.number" +
                    " OR s.number = l.processed_number) temp WHERE temp.name LIKE ? OR temp.number LIKE ? " +
                    "GROUP BY temp._id ORDER BY temp.date desc ";
            String pattern = "%" + word + "%";
            cursor = readableDatabase.rawQuery(query, new String[]{pattern, pattern});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Like updateGroupMessageDeliveryStatus but notifies messagesUri even when no row changed.
     */
    public final void updateCallerDeliveryStatus(String callerID, short status) {
        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", status);

            int result = writableDatabase.update("messages", values, "callerid=?", new String[]{String.valueOf(callerID)});

            appContext.getContentResolver().notifyChange(messagesUri, null);

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subscriber rows for the given numbers, including last_online_time, sorted by presence then
     * name. A null array throws inside the try and gives null.
     */
    public final Cursor getSubscribersByNumbers(final String[] numbers) {
        Cursor cursor = null;

        try {
            final StringBuilder builder = new StringBuilder();

            builder.append("(");

            // every number gets its own placeholder
            final String[] args = new String[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                args[i] = String.valueOf(numbers[i]);
                builder.append(i == 0 ? "?" : ", ?");
            }

            builder.append(")");

            String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote,last_online_time" +
                    " from subscriber WHERE number IN " + builder.toString() + " ORDER BY presencestate ASC, name ASC";
            // An empty array builds "IN ()", which matches no subscriber.
            cursor = readableDatabase.rawQuery(query, args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();
        }

        return cursor;
    }

    /**
     * Aggregate over messagetype 1 rows for the number: it always yields one row, with Max(date)
     * as date and a received value, both null when no row matches.
     */
    public final Cursor getLatestIncomingMessage(String number) {
        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("SELECT received,Max(date) " +
                            " as date from messages where number = ? AND messagetype = '1'"
                    , new String[]{String.valueOf(number)});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Subscribers whose number is not in the list; the "?" markers are built as in
     * getSubscribersByNumbers. An empty array gives "NOT IN ()", which excludes nothing.
     */
    public final Cursor getSubscribersNotIn(String[] numbers) {
        Cursor cursor = null;

        try {
            final StringBuilder builder = new StringBuilder();
            final String[] args = new String[numbers.length];

            builder.append("(");

            for (int i = 0; i < numbers.length; i++) {
                args[i] = String.valueOf(numbers[i]);
                if (i == 0) {
                    builder.append("?");
                } else {
                    builder.append(", ?");
                }
            }

            builder.append(")");

            String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote" +
                    " from subscriber WHERE number NOT IN " + builder.toString() + " ORDER BY presencestate ASC, name ASC";
            cursor = readableDatabase.rawQuery(query, args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.getCount();
        }

        return cursor;
    }

    /**
     * Returns the subscriber rows for the numbers followed by one extra row per number with no
     * subscriber row. With numbers A and B and only A subscribed, the result is A's real row, then
     * a row with _id 1001, number B, empty name, B as lookup key, presencestate 4 and an empty
     * note.
     */
    public final Cursor getSubscribersWithPlaceholders(String[] numbers) {
        MergeCursor mergedCursor = null;

        try {
            ArrayList<String> numberList = new ArrayList<>();
            final StringBuilder builder = new StringBuilder();
            final String[] args = new String[numbers.length];

            builder.append("(");

            for (int i = 0; i < numbers.length; i++) {
                numberList.add(numbers[i]);
                args[i] = String.valueOf(numbers[i]);
                if (i == 0) {
                    builder.append("?");
                } else {
                    builder.append(", ?");
                }
            }

            builder.append(")");

            String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote" +
                    " from subscriber WHERE number IN " + builder.toString() + " ORDER BY presencestate ASC, name ASC";
            Cursor cursor = readableDatabase.rawQuery(query, args);

            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"});

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        String number = cursor.getString(cursor.getColumnIndex("number"));

                        // remove takes out one occurrence per found row, so a number listed twice
                        // in the input still leaves one extra row.
                        if (numberList.contains(number)) {
                            numberList.remove(number);
                        }
                    } while (cursor.moveToNext());
                }

                // numbers without a subscriber row get a placeholder row
                for(String num: numberList) {
                    matrixCursor.addRow(new Object[]{1001, 1001, num,"", num, 4,""});
                }

                 // The real cursor comes first, so subscriber rows always precede the extra rows.
                 mergedCursor = new MergeCursor(new Cursor[]{cursor, matrixCursor});
            } else {

                for(String num: numberList) {
                    matrixCursor.addRow(new Object[]{1001, 1001, num,"", num, 4,""});
                }

                mergedCursor = new MergeCursor(new Cursor[]{matrixCursor});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a null array, gives null.
            return null;
        }

        mergedCursor.getCount();
        return mergedCursor;
    }

    /**
     * Deletes every row whose number column matches, group rows with that number included.
     */
    public final void deleteMessagesByNumber(String recipientNumber) {

        try {
            final String where = "number = ?";
            final int result = writableDatabase.delete("messages", where, new String[]{recipientNumber});

            if (result > 0) {
                notifyDataChanged();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes all messages of the group; the group_table row stays.
     */
    public final void deleteMessagesByGroupId(String groupId) {
        try {
            final String where = "groupid = ?";
            final String[] args = new String[]{groupId};

            final int result = writableDatabase.delete("messages", where, args);

            if (result > 0) {
                notifyDataChanged();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes comma-separated log ids: "3,7,9" deletes three rows, one statement each. A failing
     * delete stops the loop and skips the notify. An empty string yields one id "", which matches
     * nothing.
     */
    public final void deleteCallLogs(String recentIds) {
        List<String> stringList = Arrays.asList(recentIds.split(","));

        int size = stringList.size();

        try {
            for (int i = 0; i < size; i++) {
                writableDatabase.delete("log", "_id = ?", new String[]{stringList.get(i)});
            }

            appContext.getContentResolver().notifyChange(logUri, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One-to-one rows (groupid null or ""), decrypted, oldest first, with messagecontent as
     * content, messagetype as type and a constant sms of 0. The two query texts differ only in the
     * messagetype != 4 filter used when integratewithsms is off. Same long_message rule as
     * getGroupMessages.
     */
    public final Cursor getConversationMessages(String recipientNumber) {
        Cursor cursor = null;

        try {
            String integrateWithSms = appContext.getSharedPreferences
                    ("SalamDialer", 0).getBoolean("integratewithsms", false) ? "SELECT _id , callerid, ocid, qcid, quote_from_user, quote_preview_content, quote_file_path, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath, editcount, is_emo_only, display_time, long_message, burn_timer_in_sec, burn__scheduled_timestamp FROM messages where number =? " +
                    " AND(groupid is null or groupid = '') and  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 ) and   is_decrypted=1 ORDER BY date" :

                    "SELECT _id , callerid, ocid, qcid, quote_from_user, quote_preview_content, quote_file_path, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath, editcount, is_emo_only, display_time, long_message, burn_timer_in_sec, burn__scheduled_timestamp FROM messages where number =? AND (groupid is null or groupid = '') " +
                            " AND ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )  " +
                            " and messagetype != 4 and is_decrypted=1" +
                            " ORDER BY date";

            cursor = readableDatabase.rawQuery(integrateWithSms, new String[]{String.valueOf(recipientNumber)});

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DataHelper", ex.getMessage());
        }

        if (cursor != null) {
            // The first row is the oldest; its date is saved as USER_HISTORY_OLDEST_TIMESTAMP, the
            // key getGroupMessages also writes.
            if (cursor.moveToFirst()) {
                appContext.getSharedPreferences("SalamDialer",
                        0).edit().putLong("USER_HISTORY_OLDEST_TIMESTAMP", cursor.getLong(cursor.getColumnIndex("date"))).commit();
            }
        }

        return cursor;
    }

    /**
     * Media rows (Audio, Video, Image, Document, Link mime types) for one number, ordered by
     * received, leaving out deliverystatus 404 and messagetype 4. null on failure.
     */
    public final Cursor getMediaMessagesByNumber(String recipientNumber) {
        Cursor cursor = null;

        try {
            String query = "SELECT _id , callerid, number, mime_type, received, date, messagecontent as content," +
                    " messagetype as type, deliverystatus, 0 as sms, filepath, display_time FROM messages where number =? " +
                    "and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' ) " +
                    "and deliverystatus <> 404 and messagetype != 4" +
                    " ORDER BY received";
            cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(recipientNumber)});

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DataHelper", ex.getMessage());
        }

        return cursor;
    }

    /**
     * Narrower than getMediaMessagesByNumber: only Audio, Video and Image, and messagetype 4 rows
     * are kept.
     */
    public final Cursor getPlayableMediaByNumber(String recipientNumber) {
        Cursor cursor = null;

        try {
            String query = "SELECT _id , callerid, number, mime_type, received, date, messagecontent as content," +
                    " messagetype as type, deliverystatus, 0 as sms, filepath, display_time FROM messages where number =? " +
                    "and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' ) " +
                    "and deliverystatus != 404" +
                    " ORDER BY received";
            cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(recipientNumber)});

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DataHelper", ex.getMessage());
        }

        return cursor;
    }

    /**
     * Same media filter as getMediaMessagesByNumber, keyed on groupid.
     */
    public final Cursor getMediaMessagesByGroup(String callerId) {
        Cursor cursor = null;

        try {
            String query = "SELECT _id , callerid, groupid, mime_type, received, date, messagecontent as content," +
                    " messagetype as type, deliverystatus, filepath, display_time FROM messages where groupid =? " +
                    "and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' ) " +
                    "and deliverystatus <> 404 and messagetype != 4" +
                    " ORDER BY received";
            cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(callerId)});

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DataHelper", ex.getMessage());
        }

        return cursor;
    }

    /**
     * Counts the rows getMediaMessagesByGroup returns and gives the count as text; "0" when none
     * or on failure. longForQuery reads the first column of the first row.
     */
    public final String countGroupMedia(String groupId) {
        long count = 0;
        try {
            String query = "SELECT  COUNT(*) FROM messages where groupid =? " +
                    "and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' ) " +
                    "  and deliverystatus <> 404 and  messagetype != 4" +
                    " ORDER BY received";
            count = DatabaseUtils.longForQuery(readableDatabase, query, new String[]{String.valueOf(groupId)});

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DataHelper", e.getMessage());
        }
        return String.valueOf(count);
    }

    /**
     * Counts a number's media rows whose deliverystatus is 200 or 3210, so it can differ from the
     * size of getMediaMessagesByNumber, which takes any status but 404.
     */
    public final String countMediaByNumber(String number) {
        long count = 0;
        try {
            String query = "SELECT  COUNT(*) FROM messages where number =? and  ( mime_type ='Audio' or mime_type ='Video' " +
                    "or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' ) " +
                    "  and ( deliverystatus = 200 or deliverystatus = 3210) and messagetype != 4" +
                    " ORDER BY received";

            Log.d("DevLog", "Media count Query: " + query);
            count = DatabaseUtils.longForQuery(readableDatabase, query, new String[]{String.valueOf(number)});
            Log.d("DevLog", "Media count: " + count);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DataHelper", e.getMessage());
        }
        return String.valueOf(count);
    }

    /**
     * Leaner insert than insertMessage: the same duplicate check, but no type -1 guard, received
     * set to the message time, and no mime, editcount, emoji, key or timer columns. A non-null
     * groupName, even "", is written to filepath.
     */
    public final void saveMessage(final MessageEntry entry) {
        if (messageExists(entry)) return;

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("number", entry.name);
            contentValues.put("date", entry.timeStamp);
            contentValues.put("notification", entry.mode);
            contentValues.put("messagecontent", entry.lookupKey);
            contentValues.put("messagetype", entry.flags);
            contentValues.put("callerid", entry.groupId);
            contentValues.put("deliverystatus", entry.category);
            contentValues.put("received", entry.timeStamp);
            contentValues.put("display_time", entry.timeStamp - UserSession.getTimeOffset());

            if (entry.groupName != null) contentValues.put("filepath", entry.groupName);

            long result = writableDatabase.replace("messages", null, contentValues);

            if (result != -1) {
                notifyDataChanged();
            }
            appContext.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows matching both number and callerid get the new status, and their messagecontent is
     * replaced by the file path.
     */
    public final void updateFileMessage(String number, String callerId, int status, String filePath) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", status);
            values.put("messagecontent", filePath);

            int result = writableDatabase.update("messages", values, "number=? and callerid = ?", new String[]{String.valueOf(number), String.valueOf(callerId)});
            Log.d("File Log updated", "Number: " + number + " CallerID: " + callerId + " status: " + status);

            if (result > 0) {
                appContext.getContentResolver().notifyChange(messagesUri, null);
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decrypted, ready-for-view rows of a number with messagetype 1 and deliverystatus 200; with
     * messagetype fixed at 1, the long_message test reduces to long_message being null, "" or
     * "null".
     */
    public final Cursor getDecryptedMessagesByNumber(String number) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * from messages WHERE number = ? " +
                            " and " +
                            " ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 ) " +
                            "  AND  is_decrypted = 1 AND is_im_ready_for_view = 1 " +
                            " AND deliverystatus=200 AND messagetype=1"
                    , new String[]{String.valueOf(number)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same filter as getDecryptedMessagesByNumber, keyed on groupid.
     */
    public final Cursor getDecryptedMessagesByGroup(String callerId) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * from messages WHERE groupid = ? " +
                            " and " +
                            " ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 ) " +
                            "  AND  is_decrypted = 1 AND is_im_ready_for_view = 1" +
                            " AND deliverystatus=200 AND messagetype=1"
                    , new String[]{String.valueOf(callerId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group rows with messagetype 1 and is_decrypted 0; updateGroupMessageContent later stores
     * their text and sets is_decrypted to 1.
     */
    public final Cursor getUndecryptedGroupMessages(String callerId) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE groupid = ? " +
                    "AND is_decrypted=0 AND messagetype=1", new String[]{String.valueOf(callerId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same as getUndecryptedGroupMessages, keyed on number.
     */
    public final Cursor getUndecryptedMessagesByNumber(String number) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE number = ? " +
                    "AND is_decrypted=0 AND messagetype=1", new String[]{String.valueOf(number)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Sets deliverystatus 3210 and seentime now on every row with the callerid.
     */
    public final void markMessageSeen(String callerID) {
        Log.v("mLatitude", "updateMessageSeenStatus");
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", 3210);
            values.put("seentime", System.currentTimeMillis());

            int result = writableDatabase.update("messages", values, "callerid = ?", new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
            Log.v("DataHelper", "updateMessageSeenStatus: " + callerID + " has been updated to seen");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same update as markMessageSeen.
     */
    public final void markGroupMessageSeen(String callerID) {
        Log.v("mLatitude", "updateGroupMessageSeenStatus");
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", 3210);
            values.put("seentime", System.currentTimeMillis());

            int result = writableDatabase.update("messages", values, "callerid = ?", new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
            Log.v("DataHelper", "updateGroupMessageSeenStatus: " + callerID + " has been updated to seen");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the decrypted text and sets is_decrypted to 1, which is what lets the row into
     * getGroupMessages and getConversationMessages.
     */
    public final void updateGroupMessageContent(String callerId, String content) {
        Log.v("DataHelper", "updateGroupMessageContent");
        try {
            ContentValues values = new ContentValues();
            values.put("messagecontent", content);
            values.put("is_decrypted", 1);

            int result = dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same update as updateGroupMessageContent.
     */
    public final void updateMessageContent(String callerId, String content) {
        Log.v("DataHelper", "updateMessageContent");
        try {
            ContentValues values = new ContentValues();
            values.put("messagecontent", content);
            values.put("is_decrypted", 1);

            int result = dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the contacts table from a device contacts cursor inside one transaction: rows go
     * into contacts_temp, then the old table is renamed away, contacts_temp takes its name and the
     * old table is dropped. The method closes the cursor it is given. Returns how many cursor rows
     * were visited, including rows that failed to insert. Synchronized, so two syncs never
     * interleave.
     */
    public synchronized final int syncContacts(Cursor contactCursor) {
        String name, lookupKey, id;
        int index = 0;
        int starred;
        SQLiteStatement statement = null;
        String userName = UserSession.getUserName();
        int countryCodeInt = UserSession.getCountryCode();
        try {
            writableDatabase.beginTransaction();

            writableDatabase.execSQL("create table if not exists contacts_temp(_id integer primary key autoincrement," +
                    " number text not null, name text, lookup_key text not null, " +
                    "contact_id text not null, photo_uri text default null, processed_number text , is_favourite integer)");

            String insertQuery = "INSERT INTO contacts_temp " +
                    "(number, name, lookup_key, contact_id, photo_uri, is_favourite, processed_number) VALUES (?, ?, ?, ?, ?, ?, ?)";

            // One compiled statement serves every row, with clearBindings after each execute.
            statement = writableDatabase.compileStatement(insertQuery);

            if (contactCursor != null && contactCursor.moveToFirst()) {
                String data = "";
                do {
                    try {
                        Uri photoUri = null;
                        data = contactCursor.getString(contactCursor.getColumnIndex("data1"));
                        name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                        lookupKey = contactCursor.getString(contactCursor.getColumnIndex("lookup"));
                        id = contactCursor.getString(contactCursor.getColumnIndex("contact_id"));
                        starred = contactCursor.getInt(contactCursor.getColumnIndex("starred"));
                        // photo_uri is read on API levels above 10; older levels build a Data URI
                        // from photo_id.
                        if (Build.VERSION.SDK_INT > 10) {
                            String uri = contactCursor.getString(contactCursor.getColumnIndex("photo_uri"));
                            if (uri != null) {
                                photoUri = Uri.parse(uri);
                            }
                        } else {
                            String photoID = contactCursor.getString(contactCursor.getColumnIndex("photo_id"));

                            if (photoID != null) {
                                photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(photoID));
                            }
                        }
                        // bindString throws on a null value, so a contact row missing its number,
                        // name, lookup key or id is caught below and skipped.
                        statement.bindString(1, data);
                        statement.bindString(2, name);
                        statement.bindString(3, lookupKey);
                        statement.bindString(4, id);

                        if (photoUri == null) {
                            statement.bindString(5, "");
                        } else {
                            statement.bindString(5, photoUri.toString());
                        }
                        statement.bindLong(6, starred);

                        // processed_number is formatted with the session country code once a user
                        // name is set; before that only digits are kept: "+1 (555) 010" becomes
                        // "1555010".
                        if (userName.length() > 0) {
                            statement.bindString(7, NumberFormatter.formatNumber(data, countryCodeInt));
                        } else {
                            statement.bindString(7, data.replaceAll("\\D", ""));
                        }
                        statement.execute();
                        statement.clearBindings();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // On rows 0, 250, 500 and so on, the transaction yields if another thread is
                    // waiting on the database; the yield commits the rows written so far.
                    if (index % 250 == 0) {
                        writableDatabase.yieldIfContendedSafely();
                    }
                    index++;
                } while (contactCursor.moveToNext());

                // swap the freshly filled table in place of the old contacts table
                try {
                    // The swap runs only when the cursor had at least one row, so a null or empty
                    // cursor leaves the existing contacts table in place.
                    writableDatabase.execSQL("ALTER TABLE contacts RENAME TO contacts_temp_t;");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    writableDatabase.execSQL("ALTER TABLE contacts_temp RENAME TO contacts;");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    writableDatabase.execSQL("DROP TABLE contacts_temp_t;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            statement.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {

                // The transaction is marked successful and ended whatever happened above, so rows
                // written before a failure are kept.
                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                // The loader service is asked to reload with RELOAD_CONTACT_DATA, and subscriber,
                // log and message observers are told, since their contact names come from this
                // table.
                Intent commonDataLoader = new Intent(appContext, CommonDataLoaderService.class);
                commonDataLoader.putExtra("RELOAD_CONTACT_DATA", true);
                appContext.startService(commonDataLoader);

                appContext.getContentResolver().notifyChange(DataHelper.subscriberChangedUri, null);
                appContext.getContentResolver().notifyChange(logUri, null);
                appContext.getContentResolver().notifyChange(messagesUri, null);

                if (contactCursor != null) {
                    contactCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return index;
    }

    /**
     * Name of the first contacts row whose processed_number equals the text exactly; null when
     * none. Query errors are not caught.
     */
    public final String getContactName(String number) {

        final String query = "SELECT name FROM contacts where processed_number = ?";
        Cursor cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(number)});

        if (cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            return name;
        }

        cursor.close();
        return null;
    }

    /**
     * Contact rows for the given processed numbers, skipping the user's own. [me, A, B] builds "
     * IN (?,? )" with A and B bound; the trailing comma is removed only when an argument was
     * added, and with nothing left the clause is " IN ( )" and the result null. Returns the cursor
     * on its first row, one row per processed number in locale name order.
     */
    public final Cursor getContactsByProcessedNumbers(String[] numbers) {
        final StringBuilder builder = new StringBuilder();
        final List<String> args = new ArrayList<>();

        builder.append(" IN (");

        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i].equals(UserSession.getUserName()))
                continue;

            builder.append("?");
            builder.append(",");
            args.add(numbers[i]);
        }

        if (!args.isEmpty()) builder.deleteCharAt(builder.length() - 1);

        final String query = "SELECT * FROM contacts WHERE processed_number "
                + builder.append(" )").toString() + " GROUP BY processed_number ORDER BY name COLLATE LOCALIZED ASC";
        Cursor cursor = readableDatabase.rawQuery(query, args.toArray(new String[0]));

        if (cursor.moveToFirst()) {
            return cursor;
        }
        cursor.close();

        return null;
    }

    /**
     * Reads a subscriber's keys only when both buddy_public_key and buddy_seed are non-empty:
     * buddy_public_key goes into KeyInfo.number and buddy_seed into KeyInfo.buddyPublicKey. Never
     * null; without keys the new, unfilled KeyInfo comes back.
     */
    public final KeyInfo getBuddyKeys(String number) {
        KeyInfo keys = new KeyInfo();

        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("subscriber", null, "number=? AND buddy_public_key != '' AND buddy_seed != ''", new String[]{number}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                keys.number = cursor.getString(cursor.getColumnIndex("buddy_public_key"));
                keys.buddyPublicKey = cursor.getString(cursor.getColumnIndex("buddy_seed"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keys;
    }

    /**
     * Same condition as getBuddyKeys, answering only whether such a row exists.
     */
    public final boolean hasBuddyKeys(String number) {
        boolean hasKeys = false;

        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("subscriber",
                    null, "number=? AND buddy_public_key != '' AND buddy_seed != ''",
                    new String[]{number}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                hasKeys = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasKeys;
    }

    /**
     * True when the group row has buddy_public_key, buddy_seed and group_private_key all
     * non-empty.
     */
    public final boolean hasGroupKeys(String groupId) {
        boolean hasKeys = false;

        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, "groupid=? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''", new String[]{groupId}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                hasKeys = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasKeys;
    }

    /**
     * Same condition as hasGroupKeys; buddy_public_key goes to KeyInfo.number, buddy_seed to
     * buddyPublicKey and group_private_key to buddySeed. Returns an unfilled KeyInfo when the
     * group lacks keys.
     */
    public final KeyInfo getGroupKeys(String groupId) {
        KeyInfo keys = new KeyInfo();

        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, "groupid=? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''", new String[]{groupId}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                keys.number = cursor.getString(cursor.getColumnIndex("buddy_public_key"));
                keys.buddyPublicKey = cursor.getString(cursor.getColumnIndex("buddy_seed"));
                keys.buddySeed = cursor.getString(cursor.getColumnIndex("group_private_key"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return keys;
    }

    /**
     * is_encrypted_group of the group as createGroup stored it; 0 when there is no row, more than
     * one row, or the query fails.
     */
    public final int getGroupEncryptionFlag(String groupId) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, "groupid=?", new String[]{groupId}, null, null, null);

            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("is_encrypted_group"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * ContactInfo fields go to columns with other names: lookupKey to callerid, displayName to
     * calleridlocal, first name to number, last name to groupid, nickname to messagecontent,
     * status to total_parts, callCount to is_decrypted and retryCount to is_outgoing. The
     * getMultipart queries read those last two as flags.
     */
    public final void insertMultipart(ContactInfo info) {
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("callerid", info.lookupKey);
            contentValues.put("calleridlocal", info.displayName);
            contentValues.put("number", info.getFirstName());
            contentValues.put("date", info.updateTime);
            contentValues.put("groupid", info.getLastName());
            contentValues.put("multipart_number", info.type);
            contentValues.put("messagecontent", info.getNickname());
            contentValues.put("total_parts", info.status);
            contentValues.put("is_decrypted", info.callCount);
            contentValues.put("is_outgoing", info.retryCount);

            long result = writableDatabase.replace("multipartmessages", null, contentValues);

            if (result != -1) {
                notifyDataChanged();
                appContext.getContentResolver().notifyChange(messagesUri, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the decrypted content and sets is_decrypted, which takes the part out of
     * getMultipartByNumber and getMultipartByGroup.
     */
    public final void updateMultipartContent(String callerId, String content) {
        Log.v("DataHelper", "updateGroupMessageContent");
        try {
            ContentValues values = new ContentValues();
            values.put("is_decrypted", 1);
            values.put("messagecontent", content);
            int result = dbHelper.getWritableDatabase().update("multipartmessages", values, "callerid=?", new String[]{callerId});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes all parts with the local caller id, without notifying observers.
     */
    public final void deleteMultipartByLocalCallerId(String callerID) {
        try {
            final String where = "calleridlocal = ? ";
            writableDatabase.delete("multipartmessages", where, new String[]{callerID});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * calleridlocal of one multipart row whose date equals the timestamp, pasted into the SQL as a
     * number; null when none matches or on failure.
     */
    public final String getMultipartCalleridLocal(long timeStamp) {
        String query = "SELECT calleridlocal FROM multipartmessages where date = " + timeStamp + " LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                String calleridLocal = cursor.getString(cursor.getColumnIndex("calleridlocal"));
                return calleridLocal;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * filepath of the first row with the callerid, or null; query exceptions propagate.
     * getFilePathForCaller is the same lookup.
     */
    public final String getFilePath(String callerID) {
        String filePath = null;

        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"filepath"}, "callerid= ?", new String[]{callerID}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                filePath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    public final String getFilePathForCaller(String callerID) {
        String filePath = null;

        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"filepath"}, "callerid= ?", new String[]{callerID}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                filePath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * Sets filepath and empties long_message, which moves the row out of the undelivered
     * long-message queries (LENGTH > 0) and into the conversation queries that need long_message
     * empty.
     */
    public final void updateFilePath(String callerID, String filePath) {
        Log.v("DataHelper", "updateMessageDeliveryStatus");
        System.out.println("DataHelper updateMessageDeliveryStatus: " + callerID);

        try {
            ContentValues values = new ContentValues();
            values.put("filepath", filePath);
            values.put("long_message", "");

            int result = dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group rows with a non-empty long_message and deliverystatus 404, oldest first; LENGTH of
     * NULL is NULL, so rows without long_message never match.
     */
    public final Cursor getUndeliveredGroupMessages(String groupId) {
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages where groupid=? and  " +
                    "  LENGTH(long_message) > 0 and  deliverystatus = 404   order by date asc ", new String[]{String.valueOf(groupId)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same filter as getUndeliveredGroupMessages, keyed on number; failures also go to
     * AppLog.logException.
     */
    public final Cursor getUndeliveredMessages(String recipientNumber) {

        Cursor cursor = null;
        try {
            dbHelper.getReadableDatabase();
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages where number=? and  " +
                    "LENGTH(long_message)>0   and deliverystatus=404   order by date asc ", new String[]{String.valueOf(recipientNumber)});
        } catch (Exception ex) {
            AppLog.logException(ex);
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same delete as deleteMessagesByCallerId, through a handle taken from dbHelper.
     */
    public final void deleteMessagesForCaller(String callerID) {

        try {
            final String where = "callerid = ?";
            final int result = dbHelper.getWritableDatabase().delete("messages", where, new String[]{callerID});

            if (result > 0) {
                notifyDataChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * editcount of the first row with the callerid, or 0; insertMessage stores entry.type there.
     * getEditCountOf is identical.
     */
    public final int getEditCount(String callerID) {
        int editcount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("messages"
                    , new String[]{"editcount"}, "callerid= ?"
                    , new String[]{callerID}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    editcount = cursor.getInt(cursor.getColumnIndex("editcount"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return editcount;
    }

    public final int getEditCountOf(String callerID) {
        int editcount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("messages"
                    , new String[]{"editcount"}, "callerid= ?"
                    , new String[]{callerID}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    editcount = cursor.getInt(cursor.getColumnIndex("editcount"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return editcount;
    }

    ///////////////***********Query for checking long messages******************//////////////////
    public final boolean hasLongMessage(final String callerID, boolean isGroup) {
        int count = 0;

        Cursor cursor = null;
        try {
            // True when any row with the callerid has a non-empty long_message.
            if (isGroup) {
                cursor = readableDatabase.rawQuery("SELECT long_message FROM messages where callerid = ? and length(long_message) > 0", new String[]{String.valueOf(callerID)});
            } else {
                cursor = readableDatabase.rawQuery("SELECT long_message FROM messages where callerid = ? and length(long_message) > 0", new String[]{String.valueOf(callerID)});
            }

            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.moveToFirst();
            cursor.close();
        }

        return count != 0;
    }

    /**
     * number of the first row with the callerid; "" when none or on failure. getNumberForCaller is
     * identical.
     */
    public final String getNumberByCallerId(String callerID) {
        String number = "";

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select number from messages where callerid=?", new String[]{callerID});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return number;
    }

    /**
     * date of the first row with the callerid; the current time is returned instead when there is
     * no row, the query fails or the stored date is negative.
     */
    public final long getDateByCallerId(String callerID) {
        long date = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select date from messages where callerid=?", new String[]{callerID});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                date = cursor.getLong(cursor.getColumnIndex("date"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return date < 0 ? System.currentTimeMillis() : date;
    }

    /**
     * groupid of the first row with the callerid; "" when there is no row, null when the row's
     * groupid is null.
     */
    public final String getGroupIdByCallerId(String callerID) {
        String number = "";

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select groupid from messages where callerid=?", new String[]{callerID});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndex("groupid"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return number;
    }

    public final String getNumberForCaller(String callerID) {
        String number = "";

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select number from messages where callerid=?", new String[]{callerID});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return number;
    }

    /**
     * Same lookup and fallbacks as getDateByCallerId.
     */
    public final long getDateForCaller(String callerID) {
        long date = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select date from messages where callerid=?", new String[]{callerID});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                date = cursor.getLong(cursor.getColumnIndex("date"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return date < 0 ? System.currentTimeMillis() : date;
    }

    /**
     * Rows across all conversations with a non-empty long_message and deliverystatus 404, oldest
     * first.
     */
    public final Cursor getAllUndeliveredLongMessages() {
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages where LENGTH(long_message) > 0 and  deliverystatus = 404   order by date asc ", null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same rows as getAllUndeliveredLongMessages, with failures also sent to AppLog.logException.
     */
    public final Cursor getUndeliveredLongMessagesSafe() {
        Cursor cursor = null;

        try {
            dbHelper.getReadableDatabase();

            cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages WHERE  LENGTH(long_message)>0   and deliverystatus=404   order by date asc ", null);
        } catch (Exception ex) {
            AppLog.logException(ex);
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Asks for up to index unseen messagetype 1 rows but returns only the first one's callerid, so
     * any index of 1 or more gives the same row; 0 gives LIMIT 0 and null, and a negative value
     * means no limit in SQLite. getNotifiedCallerIdAt does the same.
     */
    public final String getNotifiedCallerId(int index) {
        String callerID = null;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("select  callerid from messages where messagetype =1 and notification =1 LIMIT " + index, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                callerID = cursor.getString(cursor.getColumnIndex("callerid"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return callerID;
    }

    public final String getNotifiedCallerIdAt(int index) {
        String callerID = null;

        Cursor cursor = null;

        try {
            cursor = readableDatabase.rawQuery("select  callerid from messages where messagetype =1 and notification =1 LIMIT " + index + " ", null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                callerID = cursor.getString(cursor.getColumnIndex("callerid"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return callerID;
    }

    /**
     * Count of rows with notification 1 and messagetype 1 for a number; 0 when none or on failure.
     */
    public final int countNotificationsByNumber(String recipientNumber) {
        int count = 0;

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select count(notification) as cnt from messages where" +
                    " messagetype =1 and number=? and notification =1", new String[]{recipientNumber});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * _id is the current time in milliseconds with its first three digits dropped: 1234567890123
     * gives "4567890123".
     */
    public final void saveDid(DID did) {
        try {
            ContentValues values = new ContentValues();
            String id = System.currentTimeMillis() + "";
            id = id.substring(3);
            values.put("_id", id);
            values.put("did_id", did.getDidID());
            values.put("didOwner", did.getDidOwner());
            values.put("didNumber", did.getDidNumber());
            values.put("forwardedNumber", did.getForwardedNumber());
            values.put("expiredDate", did.getExpireDate());

            dbHelper.getWritableDatabase().replace("did_table", null, values);

            appContext.getContentResolver().notifyChange(didTableUri, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every DID row; observers are told only when notfy is true.
     */
    public final void clearDids(boolean notfy) {
        try {
            dbHelper.getWritableDatabase().delete("did_table", "1 = 1", null);

            if (notfy) {
                appContext.getContentResolver().notifyChange(didTableUri, null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All DID rows; null on failure.
     */
    public final Cursor getDids() {
        Cursor cursor = null;

        try {
            cursor = dbHelper.getWritableDatabase().query("did_table", new String[]{"_id", "did_id", "didOwner",
                    "didNumber", "forwardedNumber", "expiredDate"}, null, null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * One insert per package, in list order, without clearing existing rows. A failure stops the
     * loop, keeping earlier packages; a null list throws inside the try and inserts nothing.
     */
    public final void saveSubscribedPackages(ArrayList<PackageInfo> packageList) {
        Log.d("DataHelper", "Creating Subscribed Logs");
        try {
            for (int i = 0; i < packageList.size(); i++) {

                PackageInfo info = packageList.get(i);
                ContentValues values = new ContentValues();

                values.put("package_id", info.packageId);
                values.put("package_name", info.packageName);
                values.put("package_value", info.packageValue);
                values.put("package_activation_time", info.activationDate);
                values.put("package_deactivation_time", info.deActivationDate);
                values.put("group_id", info.groupId);
                values.put("thumbnail", info.thumbnail);
                values.put("valid_till", info.validity);
                values.put("subtitle", info.subtitle);
                values.put("unused_balance", info.unusedBalance);
                values.put("available_minutes", info.mins);
                values.put("package_type", info.packageType);
                values.put("unused_minutes", info.unusedMins);

                Log.d("DataHelper", "Creating Subscribed Logs: unused_minutes: " + info.unusedMins);

                dbHelper.getWritableDatabase()
                        .insert("subscribed_packages", null, values);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first messagetype 0 row with the callerid, or an empty cursor; null on failure.
     */
    public final Cursor getFirstOutgoingMessage(String callerId) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM messages where callerid = ? AND messagetype = 0 LIMIT 1", new String[]{String.valueOf(callerId)});

        } catch (Exception el) {
            el.printStackTrace();
        }

        return cursor;
    }

    /**
     * The message whose burn__scheduled_timestamp lies between 1 and init inclusive, earliest
     * first: with rows at 500 and 900 and init 800, the 500 row. init is pasted into the SQL as a
     * number.
     */
    public final Cursor getNextBurnMessage(long init) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM messages where " +
                    " (burn__scheduled_timestamp > 0 AND burn__scheduled_timestamp <= " + init + " ) " +
                    "ORDER BY burn__scheduled_timestamp  LIMIT 1", null);
        } catch (Exception el) {
            el.printStackTrace();
        }

        return cursor;
    }

    /**
     * The message with the earliest positive burn__scheduled_timestamp, whatever its time.
     */
    public final Cursor getNextScheduledBurn() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM messages where " +
                    " burn__scheduled_timestamp > 0 " +
                    "ORDER BY burn__scheduled_timestamp  LIMIT 1 ", null);
        } catch (Exception el) {
            el.printStackTrace();
        }

        return cursor;
    }

    /**
     * Messages among the caller ids with a burn timer but no schedule yet
     * (burn__scheduled_timestamp = -1). Markers are built as "?," per id and the trailing ",)"
     * trimmed: two ids give "(?,?,)", then "(?,?)". An empty list gives "()" and matches nothing.
     */
    public final Cursor getBurnScheduledMessages(List<String> callerids) {
        Cursor cursor = null;
        StringBuilder builder = new StringBuilder();
        String[] args = new String[callerids.size()];

        builder.append("(");
        for (int i = 0; i < callerids.size(); i++) {
            builder.append("?,");
            args[i] = String.valueOf(callerids.get(i));
        }
        String callerId = builder.append(")").toString().replace(",)", ")");

        try {
            cursor = readableDatabase.rawQuery(
                    "SELECT * FROM messages where burn_timer_in_sec > 0 " +
                            "AND burn__scheduled_timestamp = -1 AND callerid  IN " + callerId, args);

        } catch (Exception el) {
            el.printStackTrace();
        }

        return cursor;
    }

    /**
     * burn_timer_in_sec of the first row with the callerid, or -1 when none; insertMessage stores
     * values below 999 multiplied by 1000.
     */
    public final long getBurnTimer(String callerId) {
        Cursor cursor = null;
        long timer = -1L;
        try {
            cursor = readableDatabase.rawQuery("SELECT burn_timer_in_sec FROM messages where callerid = ?", new String[]{callerId});
            if (cursor != null && cursor.moveToFirst()) {
                timer = cursor.getLong(0);
            }
        } catch (Exception el) {
            el.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return timer;
    }

    /**
     * Sets the schedule on every row with the callerid and returns the changed count, 0 on
     * failure. No observer is notified.
     */
    public final int updateBurnTimestamp(String callerId, long burnTimestamp) {
        Log.v("Burner", "updating burn time");
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("burn__scheduled_timestamp", burnTimestamp);
            result = writableDatabase.update("messages", values, "callerid=?", new String[]{callerId});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * broadcast_id of one row for the number (LIMIT 1 without order), or -1 when none or on
     * failure.
     */
    public final int getBroadcastId(String number) {
        int broadcastId = -1;

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT broadcast_id FROM messages where number = ? LIMIT 1", new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            broadcastId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return broadcastId;
    }

    /**
     * Rows with messagetype 1 and deliverystatus 7347, rebuilt as MessageEntry objects with the
     * reverse of insertMessage's mapping: callerid to groupId, deliverystatus to category,
     * messagetype to flags, content to lookupKey, number to name and editcount to type. Never
     * null; query exceptions propagate.
     */
    public final List<MessageEntry> getFailedMessages() {
        ArrayList<MessageEntry> failedList = new ArrayList<>();

        Cursor cursor = readableDatabase.query("messages", null, "messagetype = ? and deliverystatus = ?", new String[]{"1", "7347"}, null, null, null);

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                MessageEntry messageEntry = new MessageEntry();
                messageEntry.groupId = cursor.getString(cursor.getColumnIndex("callerid"));
                messageEntry.category = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                messageEntry.flags = cursor.getShort(cursor.getColumnIndex("messagetype"));
                messageEntry.lookupKey = cursor.getString(cursor.getColumnIndex("messagecontent"));
                messageEntry.timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                messageEntry.name = cursor.getString(cursor.getColumnIndex("number"));
                messageEntry.type = cursor.getInt(cursor.getColumnIndex("editcount"));
                // encrypted is set false on every entry rather than read from is_encrypted.
                messageEntry.encrypted = false;

                failedList.add(messageEntry);
            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return failedList;
    }
}
