/*
 * Handles SMS signalling for the SIPProvider. Reply packets are parsed as fields, each a 2-byte
 * big-endian type and a 2-byte length followed by the value, starting at offset 2. Results go into
 * the "messages" table through DataHelper: send success or failure, a query id matched by caller
 * id, and a delivery report matched by that query id. SendThread runs the other way: it first
 * inserts the outgoing row and then sends the request packet to provider.smsServerAddress three
 * times. SendThread.run also writes pendingEntry from its own background thread.
 */
package com.elvalio.itelmobiledialer.processor;

import android.content.ContentValues;
import android.util.Log;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.GroupEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

public final class SmsHandler {

    /**
     * A 2000-byte ByteArray, the same capacity used for each outgoing packet in SendThread.
     */
    public ByteArray buffer = new ByteArray(2000);

    /**
     * Supplies service, which is both the context for DataHelper and the target of showMessage,
     * plus the SMS socket and server address used for sending.
     */
    public SIPProvider provider;
    /**
     * Set by each SendThread run to the GroupEntry it just built, so concurrent sends overwrite
     * each other's value.
     */
    GroupEntry pendingEntry;

    public SmsHandler(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Reads destination and request id from the reply, marks that request's delivery status 0 and
     * shows a notice. For example, with destination "123" it shows "SMS Successfully sent to 123".
     */
    public final void onSmsSuccess(ByteArray data) {
        int message_len = data.length;
        String message = "";
        String request_id = "";
        String destination = "";
        // The first two bytes are skipped as a header. For example, bytes 01 02 00 03 '1' '2' '3'
        // read as type 258, length 3, value "123".
        int i = 2;
        // The condition makes sure four header bytes remain before a field's type and length are
        // read.
        while (i + 4 <= message_len) {
            int type = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            int len = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            // A length that runs past the end of the data stops parsing and keeps the values read
            // so far.
            if (len > message_len - i) {
                break;
            }
            // The value is read from the backing array at data.offset + i, so a ByteArray that is
            // a window into a larger array is read correctly; the platform default charset decodes
            // it.
            String value = new String(data.arr, data.offset + i, len);
            // Type 258 gives the destination and 263 the request id, 1027 is accepted without
            // effect, 1111 is only logged and any other type is skipped.
            if (type == 258) {
                destination = value;
            } else if (type == 263) {
                request_id = value;
            } else if (type == 1027) {
            } else if (type == 1111) {
                Log.d("SMSProvider", "SMS failure type " + value);
            }
            i += len;
        }

        message = message + "SMS Successfully sent";

        // This runs even when no type-263 field was seen, in which case request_id is still empty.
        DataHelper.getInstance(provider.service).updateDeliveryStatus(request_id, 0);

        // The " to ..." suffix is added only when a type-258 field carried a non-empty value.
        if (destination.length() > 0) {
            message = message + " to " + destination;
        }
        if (SIPProvider.DEBUG)
            Log.d("SMSProvider", "SMS Response: request_id: " + request_id + " destination: " + destination + " status: true");

        provider.service.showMessage(message);

    }

    /**
     * Parses the same way as onSmsSuccess, but writes delivery status 1 and shows "SMS Could not
     * be sent", plus " to " and the destination when one is present.
     */
    public final void onSmsFailure(ByteArray data) {
        int message_len = data.length;
        String message = "";
        String request_id = "";
        String destination = "";
        int i = 2;
        while (i + 4 <= message_len) {
            int type = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            int len = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            if (len > message_len - i) {
                break;
            }
            String value = new String(data.arr, data.offset + i, len);
            if (type == 258) {
                destination = value;
            } else if (type == 263) {
                request_id = value;
            } else if (type == 1027) {
            } else if (type == 1111) {
                Log.d("SMSProvider", "SMS failure type " + value);
            }
            i += len;
        }

        message = message + "SMS Could not be sent";

        // As in onSmsSuccess, the status update runs whether or not a request id arrived.
        DataHelper.getInstance(provider.service).updateDeliveryStatus(request_id, 1);

        if (destination.length() > 0) {
            message = message + " to " + destination;
        }
        if (SIPProvider.DEBUG)
            Log.d("SMSProvider", "SMS Response: request_id: " + request_id + " destination: " + destination + " status: false");

        provider.service.showMessage(message);
    }

    /**
     * Takes type 263 as the caller id to match and type 1050 as the query id, then stores that
     * query id on every "messages" row whose callerid matches. SendThread.run writes ownerId into
     * callerid, so this is the value being matched.
     */
    public final void updateQueryId(ByteArray data) {
        int message_len = data.length;
        String destination = "";
        String queryId = "";
        int i = 2;
        while (i + 4 <= message_len) {
            int type = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            int len = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            if (len > message_len - i) {
                break;
            }
            String value = new String(data.arr, data.offset + i, len);
            if (type == 263) {
                destination = value;
            } else if (type == 1050) {
                queryId = value;
            }
            i += len;
        }

        DataHelper helper = DataHelper.getInstance(provider.service);
        try {
            ContentValues values = new ContentValues();
            values.put("query_id", queryId);
            // update returns the number of rows changed. If no type-263 field arrived, the empty
            // destination matches only rows whose callerid is empty.
            int ret = helper.writableDatabase.update("messages", values,
                    "callerid=?", new String[]{destination});

            // Observers of contactsUri are told only when at least one row changed.
            if (ret > 0) {
                helper.appContext.getContentResolver().notifyChange(DataHelper.contactsUri, null);
            }
        } catch (Exception e) {
            // Database errors are printed and swallowed, so the caller never sees them.
            e.printStackTrace();
        }
    }

    /**
     * Reads the status (type 1051) and query id (type 1050), maps the status to a delivery code
     * and writes it to the rows tagged with that query id by updateQueryId.
     */
    public final void updateDeliveryStatus(ByteArray data) {
        int message_len = data.length;
        String queryId = "";
        String status = "";
        int i = 2;
        while (i + 4 <= message_len) {
            int type = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            int len = (((data.charAt(i++)) & 0xFF) << 8) | ((data.charAt(i++)) & 0xFF);
            if (len > message_len - i) {
                break;
            }
            String value = new String(data.arr, data.offset + i, len);
            if (type == 1051) {
                status = value;
            } else if (type == 1050) {
                queryId = value;
            }
            i += len;
        }

        int statusId;

        try {
            // A missing status stays "" and fails to parse, as does any non-numeric text.
            statusId = Integer.parseInt(status);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback 2 matches neither case below, so such packets record 100.
            statusId = 2;
        }

        DataHelper helper = DataHelper.getInstance(provider.service);

        int deliveryStatus = 100;

        // Status 1 maps to 200, status 0 to 404, and every other value keeps 100. For example, "1"
        // is stored as deliverystatus 200.
        switch (statusId) {
            case 1: {
                deliveryStatus = 200;
                break;
            }
            case 0: {
                deliveryStatus = 404;
            }
        }

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);
            int ret = helper.writableDatabase.update("messages", values,
                    "query_id=?", new String[]{queryId});

            if (ret > 0) {
                // Listeners are notified only when a row with this query id existed.
                helper.notifyDataChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background sender for one SMS. It records the message locally as deliverystatus 2 before the
     * network send, so the row exists even if sending fails.
     */
    public final class SendThread extends Thread {

        ByteArray ownerId;
        ByteArray queryId;
        ByteArray authId;
        ByteArray requestId;
        ByteArray message;
        ByteArray number;
        ByteArray authToken;
        /**
         * The constructor sets this to 0. A positive value assigned before start adds a type (1,
         * 8) field and moves expireTime forward by that amount.
         */
        long timeStamp;

        /**
         * Stores the given ByteArray references as they are; run reads them later on the new
         * thread.
         */
        public SendThread(ByteArray number, ByteArray authId, ByteArray requestId, ByteArray authToken, ByteArray queryId, ByteArray message, ByteArray ownerId) {
            this.requestId = requestId;
            this.message = message;
            this.number = number;
            this.authId = authId;
            this.authToken = authToken;
            this.queryId = queryId;
            this.ownerId = ownerId;
            timeStamp = 0;
        }

        @Override
        public final void run() {
            try {
                // GroupEntry serves as a carrier here: groupId holds the request id, groupName the
                // text, creatorNumber the owner id and mode the initial delivery status.
                GroupEntry entry = new GroupEntry();
                entry.groupId = requestId.toString();
                entry.createTime = System.currentTimeMillis();
                entry.groupName = message.toString();
                entry.mode = 2;
                entry.creatorNumber = ownerId.toString();
                entry.expireTime = entry.createTime + timeStamp;

                DataHelper dataHelper = DataHelper.getInstance(provider.service);
                pendingEntry = entry;
                try {
                    ContentValues values = new ContentValues();
                    values.put("number", entry.groupId);
                    values.put("date", entry.createTime);
                    values.put("callerid", entry.creatorNumber);
                    values.put("notification", (short) 0);
                    values.put("messagecontent", entry.groupName);
                    values.put("messagetype", (short) 3);
                    values.put("deliverystatus", entry.mode);
                    values.put("received", System.currentTimeMillis());
                    // display_time is the creation time minus UserSession's time offset, while
                    // date keeps the raw local time.
                    values.put("display_time", entry.createTime - UserSession.getTimeOffset());
                    // insert returns -1 on failure, and then no change is announced. Failures here
                    // are printed and the packet is still sent.
                    long ret = dataHelper.writableDatabase.insert("messages", null, values);
                    if (ret != -1) {
                        dataHelper.notifyDataChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The packet layout is bytes 1, 1 and then two placeholder length bytes. After
                // that come fields, each with the type bytes (1, n), a two-byte big-endian length
                // and the value.
                ByteArray smsMessage = new ByteArray(2000);
                smsMessage.appendByte(1);
                smsMessage.appendByte(1);
                // These two zero bytes reserve the length slot that is filled in after all fields
                // are appended.
                smsMessage.appendByte(0).appendByte(0);
                smsMessage.appendByte(1);
                smsMessage.appendByte(4);
                // Lengths are written as two bytes, so a value is limited to 65535 bytes in this
                // format.
                smsMessage.appendByte((number.length >> 8) & 0xFF);
                smsMessage.appendByte(number.length & 0xFF);
                smsMessage.append(number);

                smsMessage.appendByte(1);
                smsMessage.appendByte(5);
                smsMessage.appendByte((authId.length >> 8) & 0xFF);
                smsMessage.appendByte(authId.length & 0xFF);
                smsMessage.append(authId);

                // The auth token field is added only when the string resource sms_auth reads
                // "true", ignoring case.
                if (provider.service.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
                    smsMessage.appendByte(1);
                    smsMessage.appendByte(10); //authToken
                    smsMessage.appendByte((authToken.length >> 8) & 0xFF);
                    smsMessage.appendByte(authToken.length & 0xFF);
                    smsMessage.append(authToken);
                }

                // When queryId is empty, the type (1, 6) field carries authId instead, so the
                // field is present in both branches.
                if (queryId.length == 0) {
                    smsMessage.appendByte(1);
                    smsMessage.appendByte(6);
                    smsMessage.appendByte((authId.length >> 8) & 0xFF);
                    smsMessage.appendByte(authId.length & 0xFF);
                    smsMessage.append(authId);
                } else {
                    smsMessage.appendByte(1);
                    smsMessage.appendByte(6);
                    smsMessage.appendByte((queryId.length >> 8) & 0xFF);
                    smsMessage.appendByte(queryId.length & 0xFF);
                    smsMessage.append(queryId);
                }

                smsMessage.appendByte(1);
                smsMessage.appendByte(2);
                smsMessage.appendByte((requestId.length >> 8) & 0xFF);
                smsMessage.appendByte(requestId.length & 0xFF);
                smsMessage.append(requestId);

                smsMessage.appendByte(1);
                smsMessage.appendByte(3);
                smsMessage.appendByte((message.length >> 8) & 0xFF);
                smsMessage.appendByte(message.length & 0xFF);
                smsMessage.append(message);

                smsMessage.appendByte(1);
                smsMessage.appendByte(7);
                smsMessage.appendByte((ownerId.length >> 8) & 0xFF);
                smsMessage.appendByte(ownerId.length & 0xFF);
                smsMessage.append(ownerId);

                if (timeStamp > 0) {
                    smsMessage.appendByte(1);
                    smsMessage.appendByte(8);
                    // The timestamp is sent as its decimal text, for example 60000 as the five
                    // bytes "60000".
                    ByteArray ts = new ByteArray(Long.toString(timeStamp));
                    smsMessage.appendByte((ts.length >> 8) & 0xFF);
                    smsMessage.appendByte(ts.length & 0xFF);
                    smsMessage.append(ts);
                }
                // The stored length excludes the four header bytes. For example, a 13-byte packet
                // (4 header bytes plus one field of 4 + 5) gets length 9, written as 00 09.
                smsMessage.arr[2] = (byte) ((smsMessage.length - 4 >> 8) & 0xFF);
                smsMessage.arr[3] = (byte) ((smsMessage.length - 4) & 0xFF);

                if (SIPProvider.DEBUG) {
                    Log.d("SMSProvider", "Send SMS packet: " + smsMessage.toString());
                }

                if (SIPProvider.DEBUG)
                    Log.d("SMSProvider", "SMS SEND: request_id: " + ownerId + " destinaton: " + requestId + " Message: " + message + " message: " + smsMessage.toString());

                // Send the smsMessage
                for (int i = 0; i < 3; i++) {
                    // Each of three attempts copies the finished packet into a fresh 2000-byte
                    // ByteArray and sends it, with a one-second pause after each, so run lasts
                    // about three seconds.
                    ByteArray snd = new ByteArray(2000);

                    snd.copy(smsMessage);

                    provider.sendPacket(provider.smsSocket, snd, provider.smsServerAddress);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // An interrupted sleep is printed and the remaining attempts still go out.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any other exception while building or sending is printed and ends the thread,
                // leaving the inserted row at status 2.
                e.printStackTrace();
            }

        }
    }
}
