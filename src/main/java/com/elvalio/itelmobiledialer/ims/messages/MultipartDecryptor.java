/*
 * Reassembles messages sent in several parts, decrypting the parts not yet decrypted and storing
 * both each decrypted part and the joined text. Both methods copy the same cursor columns into
 * ContactInfo holders, reusing their fields. callerid goes in lookupKey, calleridlocal in
 * displayName, date in updateTime, multipart_number in type, total_parts in status, messagecontent
 * in nickname and is_decrypted in callCount. Parts are grouped by calleridlocal, sorted with
 * PartNumberComparator and concatenated. decryptGroupMultipart decrypts with the group's stored
 * keys, and decryptMultipart with the values held in SessionRegistry.
 */
package com.elvalio.itelmobiledialer.ims.messages;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.ContactInfo;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.e2eencryption.KeyInfo;
import com.elvalio.itelmobiledialer.e2eencryption.SessionRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public final class MultipartDecryptor {


    /**
     * Decrypts and joins the parts in cursor for the group id. Nothing is written if the cursor is
     * empty, the group has no keys, or either key half is null. cursor must not be null; it is
     * read from its first row and is not closed here.
     */
    public static void decryptGroupMultipart (Cursor cursor, String id, Context context) {


        ContactInfo contactInfo = null;

        ArrayList<ContactInfo> array = new ArrayList<>();

        if (cursor.moveToFirst()) {


            do {

                contactInfo = new ContactInfo();

                String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                String fromName = cursor.getString( cursor.getColumnIndex("calleridlocal"));
                long startTime = cursor.getLong(cursor.getColumnIndex("date"));
                int part = cursor.getInt(cursor.getColumnIndex("multipart_number"));
                int totalPart = cursor.getInt(cursor.getColumnIndex("total_parts"));
                String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
                int isDecrypted = cursor.getInt(cursor.getColumnIndex("is_decrypted"));

                contactInfo.lookupKey = callerId;
                contactInfo.displayName = fromName;
                contactInfo.updateTime = startTime;
                contactInfo.type = part;
                contactInfo.status = totalPart;
                contactInfo.nickname = message;
                contactInfo.callCount = isDecrypted;

                Log.w("UndecryptedMultipart", "Group: "+ contactInfo.lookupKey+" "+contactInfo.displayName);

                array.add(contactInfo);
            }
            while (cursor.moveToNext());


        }



        if (array.size() > 0) {

            String buddyPublicKey = null;
            // Without group keys the method ends, having only logged the rows.
            if (DataHelper.getInstance(context).hasGroupKeys(id)) {

                KeyInfo keyInfo = DataHelper.getInstance(context).getGroupKeys(id);

                if (keyInfo.buddySeed == null || keyInfo.buddyPublicKey == null) {

                    return;
                }

                buddyPublicKey = keyInfo.buddyPublicKey;

                HashMap<String, ArrayList<ContactInfo>> multipartMessagesArray = new HashMap<>();
                ArrayList<String> multipartSelectedContactKeys = new ArrayList<>();

                // numbers collects every calleridlocal that has at least one part with
                // is_decrypted 0; only those senders' parts are assembled.
                final HashSet<String> numbers = new HashSet<String>();
                for (int x = 0; x < array.size(); x++) {

                    if (array.get(x).callCount==0) {

                        numbers.add(array.get(x).displayName);

                    }




                }

                for (int n = 0; n < array.size(); n++) {

                    contactInfo = array.get(n);




                    // A sender that has any undecrypted part gets all its parts taken, decrypted
                    // or not, so the joined text is complete. If A has parts with is_decrypted 1
                    // and 0 and B has only 1, A's two parts are grouped and B's are skipped.
                    if (contactInfo.callCount==0 || numbers.contains(contactInfo.displayName)) {

                        // Each part is copied into a new ContactInfo. A sender's first part also
                        // adds its key to multipartSelectedContactKeys, which keeps first-seen
                        // order.
                        if (multipartMessagesArray.containsKey(contactInfo.displayName)) {
                            ArrayList<ContactInfo> child = multipartMessagesArray.get(contactInfo.displayName);
                            ContactInfo cInfo = new ContactInfo();
                            cInfo.displayName = contactInfo.displayName;
                            cInfo.lookupKey = contactInfo.lookupKey;
                            cInfo.lastName = contactInfo.getLastName();
                            cInfo.firstName = contactInfo.getFirstName();
                            cInfo.updateTime = contactInfo.updateTime;
                            cInfo.callCount = contactInfo.callCount;
                            cInfo.status = contactInfo.status;
                            cInfo.type = contactInfo.type;
                            cInfo.nickname = contactInfo.getNickname();
                            child.add(cInfo);


                        } else {

                            ArrayList<ContactInfo> child = new ArrayList<>();
                            ContactInfo cInfo = new ContactInfo();
                            cInfo.displayName = contactInfo.displayName;
                            cInfo.lookupKey = contactInfo.lookupKey;
                            cInfo.lastName = contactInfo.getLastName();
                            cInfo.firstName = contactInfo.getFirstName();
                            cInfo.updateTime = contactInfo.updateTime;
                            cInfo.callCount = contactInfo.callCount;
                            cInfo.status = contactInfo.status;
                            cInfo.type = contactInfo.type;
                            cInfo.nickname = contactInfo.getNickname();
                            child.add(cInfo);
                            multipartMessagesArray.put(contactInfo.displayName, child);
                            multipartSelectedContactKeys.add(contactInfo.displayName);

                        }
                    }

                }

                for (int i = 0; i < multipartSelectedContactKeys.size(); ++i) {

                    String calllerId = multipartSelectedContactKeys.get(i);

                    ArrayList<ContactInfo> childArr = multipartMessagesArray.get(calllerId);

                    // The sort puts the highest part number first, so parts numbered 1, 2, 3 are
                    // appended as 3, 2, 1.
                    Collections.sort(childArr, new PartNumberComparator());

                    StringBuilder sb = new StringBuilder();

                    for (int j = 0; j < childArr.size(); j++) {


                        // Already-decrypted parts are appended as stored. The others are
                        // decrypted, appended and written back one by one under their callerid.
                        if (childArr.get(j).callCount ==1) {

                            sb.append(childArr.get(j).getNickname());

                        } else {

                            // The cipher text is taken as default-charset bytes and the result is
                            // decoded the same way. No exception is caught here, so a failure
                            // partway leaves the parts already written updated.
                            byte[] cipher = childArr.get(j).getNickname().getBytes();
                            byte[] dMessage = End2EndEncryption.decrypt(cipher, keyInfo.buddySeed, buddyPublicKey);
                            sb.append(new String(dMessage));

                            DataHelper.getInstance(context).updateMultipartContent(childArr.get(j).lookupKey, new String(dMessage));
                        }

                    }

                    String fullMessage = sb.toString();

                    // The joined text is stored as group message content under the sender key
                    // taken from calleridlocal.
                    DataHelper.getInstance(context).updateGroupMessageContent(calllerId, fullMessage);

                }


            }



        }





    }




    /**
     * One-to-one counterpart of decryptGroupMultipart, with the same grouping, ordering and
     * per-part write-back. Keys come from SessionRegistry.currentId and currentTag, and the joined
     * text is saved with updateMessageContent. An empty from, or a null currentId or currentTag,
     * ends the method before any update. cursor must not be null and is not closed here.
     */
    public static void decryptMultipart (Cursor cursor, String from, Context context) {


        ContactInfo contactInfo = null;

        ArrayList<ContactInfo> array = new ArrayList<>();

        if (cursor.moveToFirst()) {


            do {

                contactInfo = new ContactInfo();

                String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                String fromName = cursor.getString( cursor.getColumnIndex("calleridlocal"));
                long startTime = cursor.getLong(cursor.getColumnIndex("date"));
                int part = cursor.getInt(cursor.getColumnIndex("multipart_number"));
                int totalPart = cursor.getInt(cursor.getColumnIndex("total_parts"));
                String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
                int isDecrypted = cursor.getInt(cursor.getColumnIndex("is_decrypted"));

                contactInfo.lookupKey = callerId;
                contactInfo.displayName = fromName;
                contactInfo.updateTime = startTime;
                contactInfo.type = part;
                contactInfo.status = totalPart;
                contactInfo.nickname = message;
                contactInfo.callCount = isDecrypted;

                Log.w("UndecryptedMultipart", "Group: "+ contactInfo.lookupKey+" "+contactInfo.displayName);

                array.add(contactInfo);
            }
            while (cursor.moveToNext());


        }


        if (TextUtils.isEmpty(from)) {

            return;
        }

        else {

            if (SessionRegistry.currentId == null || SessionRegistry.currentTag == null) {

                return;
            } else {

                if (SessionRegistry.currentId == null || SessionRegistry.currentTag == null) {

                    return;
                }

            }

        }

        // An empty cursor leaves array empty, so no update is made.
        if (array.size() > 0) {

            HashMap<String, ArrayList<ContactInfo>> multipartMessagesArray = new HashMap<>();
            ArrayList<String> multipartSelectedContactKeys = new ArrayList<>();

            final HashSet<String> numbers = new HashSet<String>();
            for (int x = 0; x < array.size(); x++) {

                if (array.get(x).callCount==0) {

                    numbers.add(array.get(x).displayName);

                }




            }

            for (int n = 0; n < array.size(); n++) {

                contactInfo = array.get(n);




                if (contactInfo.callCount==0 || numbers.contains(contactInfo.displayName)) {

                    if (multipartMessagesArray.containsKey(contactInfo.displayName)) {
                        ArrayList<ContactInfo> child = multipartMessagesArray.get(contactInfo.displayName);
                        ContactInfo cInfo = new ContactInfo();
                        cInfo.displayName = contactInfo.displayName;
                        cInfo.lookupKey = contactInfo.lookupKey;
                        cInfo.lastName = contactInfo.getLastName();
                        cInfo.firstName = contactInfo.getFirstName();
                        cInfo.updateTime = contactInfo.updateTime;
                        cInfo.callCount = contactInfo.callCount;
                        cInfo.status = contactInfo.status;
                        cInfo.type = contactInfo.type;
                        cInfo.nickname = contactInfo.getNickname();
                        child.add(cInfo);


                    } else {

                        ArrayList<ContactInfo> child = new ArrayList<>();
                        ContactInfo cInfo = new ContactInfo();
                        cInfo.displayName = contactInfo.displayName;
                        cInfo.lookupKey = contactInfo.lookupKey;
                        cInfo.lastName = contactInfo.getLastName();
                        cInfo.firstName = contactInfo.getFirstName();
                        cInfo.updateTime = contactInfo.updateTime;
                        cInfo.callCount = contactInfo.callCount;
                        cInfo.status = contactInfo.status;
                        cInfo.type = contactInfo.type;
                        cInfo.nickname = contactInfo.getNickname();
                        child.add(cInfo);
                        multipartMessagesArray.put(contactInfo.displayName, child);
                        multipartSelectedContactKeys.add(contactInfo.displayName);

                    }
                }

            }

            for (int i = 0; i < multipartSelectedContactKeys.size(); ++i) {

                String calllerId = multipartSelectedContactKeys.get(i);

                ArrayList<ContactInfo> childArr = multipartMessagesArray.get(calllerId);

                Collections.sort(childArr, new PartNumberComparator());

                StringBuilder sb = new StringBuilder();

                for (int j = 0; j < childArr.size(); j++) {


                    if (childArr.get(j).callCount ==1) {

                        sb.append(childArr.get(j).getNickname());

                    } else {

                        byte[] cipher = childArr.get(j).getNickname().getBytes();
                        // The key pair comes from SessionRegistry, checked non-null above, rather
                        // than from stored group keys.
                        byte[] dMessage = End2EndEncryption.decrypt(cipher, SessionRegistry.currentId, SessionRegistry.currentTag);
                        sb.append(new String(dMessage));

                        DataHelper.getInstance(context).updateMultipartContent(childArr.get(j).lookupKey, new String(dMessage));
                    }

                }

                String fullMessage = sb.toString();

                // Saved through updateMessageContent under the calleridlocal key.
                DataHelper.getInstance(context).updateMessageContent(calllerId, fullMessage);

            }



        }





    }
}
