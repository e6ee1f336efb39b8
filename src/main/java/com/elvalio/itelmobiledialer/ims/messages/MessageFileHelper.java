/*
 * Moves message text in and out of zip files and handles follow-up work for file messages.
 * writeTextToZip stores a string as the only entry of a zip under the app's files directory.
 * readZipText reads back the first entry, and applyDownloadedFile uses it to get a downloaded
 * file's text. That text goes into the message rows, which are then marked ready. The three handle
 * methods walk a cursor of message rows and, for each row, either schedule a retry or start a
 * download through FailedMessageHandler, using the shared static sipProvider.
 */
package com.elvalio.itelmobiledialer.ims.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class MessageFileHelper {

    /**
     * Shared by the three handle methods, which pass its service to FailedMessageHandler. It must
     * be set before they run. Otherwise every row throws a NullPointerException, the per-row catch
     * prints it, and nothing is scheduled.
     */
    public static SIPProvider sipProvider;

    /**
     * Writes data as the single entry <fileName>.txt of <filesDir>/temp_mpm/<fileName>.zip and
     * returns the zip's absolute path. It returns null if the folder is not a directory or any
     * write fails. For fileName "abc" the result ends in temp_mpm/abc.zip holding abc.txt. An
     * existing zip of that name is overwritten, because FileOutputStream is opened without append.
     */
    public static String writeTextToZip(Context context, String fileName, String data) {

        ZipOutputStream zip = null;

        File f = null;

        try {


            File cacheDir = context.getFilesDir();

            File dir = new File(cacheDir, "temp_mpm");

            // The result of mkdirs is not checked; the isDirectory test below decides whether to
            // go on.
            if (!dir.exists()) {

                dir.mkdirs();
            }

            if (dir.isDirectory()) {
                f = new File(dir, fileName + ".txt");
            }

            // f is set only when dir is a directory, so null here means no file is written.
            if (f == null) {

                return null;
            }

            // The .txt name above only served the check. The file on disk is the .zip, and the
            // .txt name is used for the entry inside it.
            f = new File(dir, fileName + ".zip");

            zip = new ZipOutputStream(new FileOutputStream(f));


            //Add the data in the ZIP file
                String mText;

                // Concatenating with an empty string turns a null data into the text "null"
                // instead of throwing.
                mText = "" + data;
                ZipEntry entry = new ZipEntry(fileName + ".txt");
                zip.putNextEntry(entry);
                // getBytes uses the platform default charset, and readZipText's Scanner decodes
                // with the same default, so the text round-trips on one device.
                byte[] mBytes = mText.getBytes();
                zip.write(mBytes, 0, mBytes.length);
                zip.closeEntry();

            zip.close();
        }


        catch (IOException e) {
            // Any IOException, including one from creating the file, gives null instead of a path.
            e.printStackTrace();
            return null;
        }



        return f.getAbsolutePath();
    }

    /**
     * Returns the whole text of the first entry in the zip at zipPath, or an empty string if that
     * entry is empty. It returns null if the zip has no entries or cannot be opened or read. Any
     * later entries are ignored.
     */
    public static String readZipText (String zipPath) {
        String str = null;
        ZipFile zipFile = null;
        InputStream stream = null;

        try {
            zipFile = new ZipFile(zipPath);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            if (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();

                stream = zipFile.getInputStream(entry);

                Scanner scanner = new Scanner(stream);

                // The \\A pattern matches only at the start of input, so there is no later
                // delimiter and next() returns the entire entry as one token.
                Scanner scannerUseDelimiter = scanner.useDelimiter("\\A");

                // hasNext is false only for an empty entry, which gives "" instead of null.
                if(scannerUseDelimiter.hasNext()) {

                    return scannerUseDelimiter.next();
                }

                else {
                    return "";
                }

            }
            // Reached only when the zip has no entries; str is still null then.
            zipFile.close();



        } catch (Exception e) {

             // Any failure, such as a missing or corrupt file, returns null.
             return str;
        } finally {
            // The finally block runs even after the returns above, so the entry stream and the zip
            // are closed on every path.
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            }
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException ignored) {
            }
        }return str;

    }



    /**
     * Turns a downloaded long-message zip into the message's text. If the zip yields non-empty
     * text, the file is deleted and the rows get the text with a Text mime type. Their file path
     * is then cleared, they are marked ready for view, delivery status is set to 200 and a
     * notification is posted. A null path or empty text leaves everything untouched, and any
     * exception is printed and swallowed.
     */
    public static void applyDownloadedFile(DialerService service, String callerId, boolean isGroup) {

        try {

            // For "X::longMessage" this gives "X"; an id without the suffix is used as it is.
            String callerIdForCaller = callerId.replace("::longMessage", "");

            if (isGroup) {

                // Group rows are looked up with getFilePathForCaller; one-to-one rows use
                // getFilePath in the else branch.
                String filePath = DataHelper.getInstance(AppContext.context).getFilePathForCaller(callerIdForCaller);

                if (filePath != null) {

                    String data = readZipText(filePath);

                    if (!TextUtils.isEmpty(data)) {

                        File imageFile;

                        imageFile = ProfileImageHelper.getNamedFile(service, filePath);
                        // The delete runs inside the log call's argument, so removing this log
                        // line would also stop the file from being deleted.
                        Logger.d("roro", "trying to delete after successful download:  " + imageFile.getAbsolutePath() + " " + imageFile.delete());


                        // Number, date and group id are read with the id as it is before any
                        // rewrite below, and are later passed to the notification.
                        String number = DataHelper.getInstance(service).getNumberByCallerId(callerIdForCaller);

                        long time = DataHelper.getInstance(service).getDateByCallerId(callerIdForCaller);

                        String groupId = DataHelper.getInstance(service).getGroupIdByCallerId(callerIdForCaller);

                        // When the id contains the marker string, the part before the marker
                        // becomes the id. Existing rows with that plain id are deleted first, then
                        // the marked rows are renamed to it, so afterwards only the former marked
                        // rows carry it. For "abc" + marker + "xyz", rows "abc" are removed and
                        // the marked rows become "abc".
                        if (callerIdForCaller.contains("aYWtSeBeHtToNsIhT")) {

                            DataHelper turnBackHelper = DataHelper.getInstance(AppContext.context);
                            String originalCallerId = callerIdForCaller.split("aYWtSeBeHtToNsIhT")[0];
                            turnBackHelper.writableDatabase.delete("messages", "callerid = ?", new String[]{originalCallerId});
                            ContentValues turnBackValues = new ContentValues();
                            turnBackValues.put("callerid", originalCallerId);
                            if (turnBackHelper.writableDatabase.update("messages", turnBackValues, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                turnBackHelper.notifyDataChanged();
                            }

                            // Must come after the rename, because the rename's where clause still
                            // needs the marked id; all later updates use the plain id.
                            callerIdForCaller = callerIdForCaller.split("aYWtSeBeHtToNsIhT")[0];

                        }

                        DataHelper contentHelper = DataHelper.getInstance(AppContext.context);
                        MimeType mimeType = MimeType.Text;
                        Log.v("DataHelper", "updateGroupMessageContent");
                        // Each database step has its own try, so a failure in one still lets the
                        // later steps and the notification run.
                        try {
                            ContentValues values = new ContentValues();
                            values.put("messagecontent", data);
                            values.put("mime_type", mimeType.toString());
                            if (contentHelper.dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                contentHelper.notifyDataChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DataHelper pathHelper = DataHelper.getInstance(AppContext.context);
                        Log.v("DataHelper", "updateGroup message file path:CallerId: " + callerIdForCaller + " FilePath");
                        try {
                            ContentValues values = new ContentValues();
                            values.put("filepath", "");
                            values.put("long_message", "");
                            if (pathHelper.dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                pathHelper.notifyDataChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DataHelper readyHelper = DataHelper.getInstance(AppContext.context);
                        try {
                            ContentValues values = new ContentValues();
                            values.put("is_im_ready_for_view", Integer.valueOf(1));
                            if (readyHelper.writableDatabase.update("messages", values, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                // This branch notifies messagesUri directly through the content
                                // resolver; the one-to-one branch calls notifyDataChanged instead.
                                readyHelper.appContext.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The 200 status goes through the group-specific update; the one-to-one
                        // branch uses updateDeliveryStatusForFile.
                        DataHelper.getInstance(AppContext.context).updateGroupMessageDeliveryStatus(callerIdForCaller, 200);

                        service.postNotification(number, data, groupId, time, callerIdForCaller);

                    }
                }

            } else {

                // One-to-one rows use getFilePath. The rest mirrors the group branch, except that
                // no group id is read and the path is cleared through updateFilePath.
                String filePath = DataHelper.getInstance(AppContext.context).getFilePath(callerIdForCaller);

                if (filePath != null) {

                    String data = readZipText(filePath);

                    if (!TextUtils.isEmpty(data)) {

                        File imageFile;

                        imageFile = ProfileImageHelper.getNamedFile(service, filePath);
                        Logger.d("roro", "trying to delete after successful download:  " + imageFile.getAbsolutePath() + " " + imageFile.delete());


                        String number = DataHelper.getInstance(service).getNumberForCaller(callerIdForCaller);

                        long time = DataHelper.getInstance(service).getDateForCaller(callerIdForCaller);

                        if (callerIdForCaller.contains("aYWtSeBeHtToNsIhT")) {

                            DataHelper turnBackHelper = DataHelper.getInstance(AppContext.context);
                            String originalCallerId = callerIdForCaller.split("aYWtSeBeHtToNsIhT")[0];
                            turnBackHelper.writableDatabase.delete("messages", "callerid = ?", new String[]{originalCallerId});
                            ContentValues turnBackValues = new ContentValues();
                            turnBackValues.put("callerid", originalCallerId);
                            if (turnBackHelper.writableDatabase.update("messages", turnBackValues, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                turnBackHelper.notifyDataChanged();
                            }

                            callerIdForCaller = callerIdForCaller.split("aYWtSeBeHtToNsIhT")[0];

                        }

                        DataHelper contentHelper = DataHelper.getInstance(AppContext.context);
                        MimeType mimeType = MimeType.Text;
                        Log.v("DataHelper", "updateMessageContent");
                        try {
                            ContentValues values = new ContentValues();
                            values.put("messagecontent", data);
                            values.put("mime_type", mimeType.toString());
                            if (contentHelper.dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                contentHelper.notifyDataChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DataHelper.getInstance(AppContext.context).updateFilePath(callerIdForCaller,"");

                        DataHelper readyHelper = DataHelper.getInstance(AppContext.context);
                        try {
                            ContentValues values = new ContentValues();
                            values.put("is_im_ready_for_view", Integer.valueOf(1));
                            if (readyHelper.writableDatabase.update("messages", values, "callerid=?", new String[]{callerIdForCaller}) > 0) {
                                readyHelper.notifyDataChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DataHelper.getInstance(AppContext.context).updateDeliveryStatusForFile(callerIdForCaller, 200);

                        // An empty group id is passed for a one-to-one message.
                        service.postNotification(number, data, "", time, callerIdForCaller);

                    }
                }
            }

        }


        catch (Exception e) {

            e.printStackTrace();
        }


    }


    /**
     * Builds a MessageEntry and inserts it into the group or one-to-one store, chosen by
     * isGroupMessage, then returns the entry's timeStamp, which starts as timestamp. Arguments are
     * not mapped by name: content goes to lookupKey, data to name, status to count, groupId to
     * buddyPublicKey, configA to buddySeed and time to expireTime.
     */
    public static long insertMessage(String groupId, String number, String data, String content, int status, Context context, boolean isGroupMessage, String callerIdForCaller, long timestamp, ByteArray privateKey, String filePathWithName, String configA, long time) {

        MessageEntry entry = new MessageEntry();
        entry.lookupKey = content;
        entry.name = data;
        entry.timeStamp = timestamp;
        entry.flags = 0;
        entry.mode = 0;
        entry.category = -1;
        entry.groupId = groupId;
        entry.number = number;
        entry.count = status;
        // This second assignment replaces the first, so the entry's groupId holds
        // callerIdForCaller.
        entry.groupId = callerIdForCaller;
        // mimeType also takes callerIdForCaller, with null turned into an empty string.
        entry.mimeType = (callerIdForCaller == null) ? "" : callerIdForCaller;
        TextUtils.isEmpty(content);
        entry.buddyPublicKey = groupId;
        entry.buddySeed = configA;
        entry.expireTime = time;

        // A null key is stored as an empty string; otherwise its toString form is kept.
        if (privateKey != null) {

            entry.privateKey = privateKey.toString();
        }

        else {

            entry.privateKey ="";
        }

        entry.filePath = filePathWithName;


        if (isGroupMessage) {

            DataHelper.getInstance(context).insertGroupMessage(entry);
        } else {

            DataHelper.getInstance(context).insertMessage(entry);
        }

        return entry.timeStamp;
    }


    /**
     * Inserts with no private key, file path or configA, so privateKey is stored as "" and
     * filePath and buddySeed as null; the returned timestamp is dropped.
     */
    public static void insertSimpleMessage(String groupId, String number, String data, String content, int status, Context context, boolean isGroupMessage, String callerIdForCaller, long timestamp, long time) {

       insertMessage(groupId, number, data, content, status, context, isGroupMessage, callerIdForCaller, timestamp, null, null,null, time);
    }

    /**
     * Walks every row of cursor for one conversation. A row with messagetype 0 gets a retry
     * scheduled; any other row has a file name parsed from messagecontent and downloaded into the
     * received media directory. caller fills scheduleRetry's first slot for one-to-one rows and
     * its second slot for group rows. These are the slots the other handlers fill with the number
     * and the group id. A null cursor does nothing, and the cursor is not closed here.
     */
    public static void handleFileMessages(Context context, Cursor cursor, boolean isGroup, String caller) {

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    // The try is per row, so a bad row, such as one with a null messagecontent, is
                    // printed and the loop moves on.
                    try {

                        String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                        String callerF = cursor.getString(cursor.getColumnIndex("callerid"));
                        String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
                        int isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
                        long date = cursor.getLong(cursor.getColumnIndex("date"));

                        MessageInfo mInfo = new MessageInfo();

                        mInfo.callerId = callerF;
                        mInfo.filePath = filePath;
                        mInfo.isGroup = isGroup;
                        mInfo.number = caller;
                        mInfo.date = date;


                        if (type == 0) {

                            if (isGroup) {
                                FailedMessageHandler.scheduleRetry("", caller, filePath, "", callerF, isEncrypted, mInfo,
                                        sipProvider.service, sipProvider.service);
                            } else {
                                FailedMessageHandler.scheduleRetry(caller, "", filePath, "", callerF, isEncrypted, mInfo,
                                        sipProvider.service, sipProvider.service);
                            }


                        } else {
                            // The name is the text before the first ":::::", with every
                            // "sendFILE:{{{" removed. For example, "sendFILE:{{{Pic.JPG:::::x"
                            // gives "Pic.JPG", saved locally as "pic.jpg".
                            String fileName = content.split(":::::")[0];

                            fileName = fileName.replace("sendFILE:{{{", "");
                            // An empty name deletes the messages for callerF and returns, which
                            // ends the whole loop, so later rows are not handled.
                            if (TextUtils.isEmpty(fileName)) {
                                if (!isGroup) {
                                    DataHelper.getInstance(context).deleteMessagesForCaller(callerF);
                                } else {
                                    DataHelper.getInstance(context).deleteMessagesByCallerId(callerF);
                                }

                                return;
                            }
                            // The remote name is passed as given, but the local file uses its
                            // lower-cased form.
                            FailedMessageHandler.download(fileName, new File(ProfileImageHelper.getReceivedMediaDirectory(), fileName.toLowerCase()),
                                    callerF, isGroup, sipProvider.service, sipProvider.service, true, 3);

                        }


                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                while (cursor.moveToNext());
            }
        }
    }


    /**
     * Handles each row like handleFileMessages does, but for a cursor that may mix chats. Each
     * one-to-one row supplies its own number and caller id, and rows with a group id are skipped.
     * An empty file name deletes that caller's messages and returns, so the remaining rows are not
     * processed.
     */
    public static void handleIncomingFileMessages(Context context, Cursor cursor) {



        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    try {

                        // both retry tasks read every failed row: a group's row is the group handler's
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("groupid")))) continue;
                        // Because this is a do-while, the continue above still goes through
                        // moveToNext and does not loop on the same row.
                        String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                        String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                        String caller = cursor.getString(cursor.getColumnIndex("callerid"));
                        String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
                        int isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
                        long date = cursor.getLong(cursor.getColumnIndex("date"));


                        MessageInfo mInfo = new MessageInfo();

                        mInfo.callerId = caller;
                        mInfo.filePath = filePath;
                        mInfo.isGroup = false;
                        mInfo.number = phoneNumber;
                        mInfo.date = date;


                        if (type == 0) {

                            FailedMessageHandler.scheduleRetry(phoneNumber, "", filePath, "", caller, isEncrypted, mInfo,
                                    sipProvider.service, sipProvider.service );
                        }

                        else {

                            String fileName = content.split(":::::") [0];

                            fileName = fileName.replace("sendFILE:{{{", "");

                            if (TextUtils.isEmpty(fileName)) {

                                DataHelper.getInstance(context).deleteMessagesForCaller(caller);
                                return;
                            }

                            FailedMessageHandler.download(fileName, new File(ProfileImageHelper.getReceivedMediaDirectory(), fileName.toLowerCase()),
                                    caller, false, sipProvider.service, sipProvider.service, true, 3);
                        }



                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }

                while (cursor.moveToNext());
            }
        }
    }


    /**
     * Group counterpart of handleIncomingFileMessages. Rows without a group id are skipped, and
     * the group id goes into scheduleRetry's second slot and into mInfo.number. An empty file name
     * deletes by caller id through deleteMessagesByCallerId before returning.
     */
    public static void handleGroupFileMessages(Context context, Cursor cursor) {



        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    try {

                        String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                        // a one-to-one row is retried by handleIncomingFileMessages
                        if (TextUtils.isEmpty(groupId)) continue;
                        // Here too the continue passes through moveToNext, so an empty group id
                        // only skips this row.
                        String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                        String caller = cursor.getString(cursor.getColumnIndex("callerid"));
                        String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
                        int isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
                        long date = cursor.getLong(cursor.getColumnIndex("date"));

                        MessageInfo mInfo = new MessageInfo();

                        mInfo.callerId = caller;
                        mInfo.filePath = filePath;
                        mInfo.isGroup = true;
                        mInfo.number = groupId;
                        mInfo.date = date;


                        if (type == 0) {

                            FailedMessageHandler.scheduleRetry("", groupId, filePath, "", caller, isEncrypted, mInfo,
                                    sipProvider.service, sipProvider.service);
                        }

                        else {


                            String fileName = content.split(":::::") [0];

                            fileName = fileName.replace("sendFILE:{{{", "");

                            if (TextUtils.isEmpty(fileName)) {

                                DataHelper.getInstance(context).deleteMessagesByCallerId(caller);
                                return;
                            }

                            FailedMessageHandler.download(fileName, new File(ProfileImageHelper.getReceivedMediaDirectory(), fileName.toLowerCase()),
                                    caller, true, sipProvider.service, sipProvider.service, true, 3);
                        }



                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }

                while (cursor.moveToNext());
            }
        }
    }


}
