/*
 * Decodes key packets from the server and acts on them, and tracks pending HandshakeRetrier
 * objects by buddy number or group id. processIncomingKeyPacket walks the tag-length-value fields
 * after the 4-byte header, then acts on the first matching case. A peer's request for keys gets an
 * exchange reply through KeyPacketSender. A key reply is stored in the subscriber or group_table
 * row and copied into the pending retrier, and it stops the retry thread that KeyPacketSender put
 * into SessionRegistry.pendingThreads. addPending has to run before the reply arrives for the
 * retrier to receive the keys.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.ContentValues;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.messages.MultipartDecryptor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

public final class KeyRegistry {

    /**
     * Keyed by buddy number or group id; entries are added by KeyPacketSender's request methods
     * and removed here once keys for that id arrive.
     */
    private static HashMap<String, HandshakeRetrier> pendingSessions = new HashMap<>();

    /**
     * First registration wins: a second session for the same id is ignored, not swapped in.
     */
    public static void addPending(String numberOrGroupId, HandshakeRetrier session) {
        if (!pendingSessions.containsKey(numberOrGroupId)) {
            pendingSessions.put(numberOrGroupId, session);
        }
    }

    public static void removePending(String numberOrGroupId) {
        if (pendingSessions.containsKey(numberOrGroupId)) {
            pendingSessions.remove(numberOrGroupId);
        }
    }


    /**
     * Packets shorter than 4 bytes are dropped, since the length sits in bytes 2-3.
     */
    public static void processIncomingKeyPacket(final byte[] packet) {

        if (packet == null || packet.length < 4) {
            return;
        }

        int pointerInPacket = 4;
        int packetLength = (packet[2] & 0xff);
        packetLength = (packetLength << 8) | (packet[3] & 0xff);
        // The declared length is clamped to the array size. Example: bytes 2-3 of 0x01,0x02
        // declare 258, but a 100-byte array gives end 100, so no read runs past the array.
        int end = Math.min(packetLength, packet.length);

        String originatorOrGroupId = null;
        String userNumberInTag = null;
        String groupId = null;
        String userPublicKey = null;
        String userSeed = null;
        String groupEncodedPrivateKey = null;

        // Each field needs a 4-byte header: two tag bytes and two length bytes, both big-endian.
        while (end - pointerInPacket >= 4) {

            /*get tag in the packet*/
            int tag = (packet[pointerInPacket] & 255);
            tag <<= 8;
            tag |= packet[pointerInPacket + 1] & 255;

            /*get length from packet */
            int length = (packet[pointerInPacket + 2] & 0xff);
            length <<= 8;
            length |= packet[pointerInPacket + 3] & 0xff;
            pointerInPacket += 4;

            // A field that claims more bytes than remain ends the walk; values read before it
            // still count.
            if (length > end - pointerInPacket) {
                break;
            }


            // Zero-length fields fall to the last branch and advance by 0; a repeated tag
            // overwrites the earlier value.
            if (tag == 5 && length > 0) {

                /* originator number */
                ByteArray data = new ByteArray(packet, pointerInPacket, length);
                originatorOrGroupId = data.toString();
                pointerInPacket += length;


            } else if (tag == 161 && length > 0) {

                /* public key */
                ByteArray data = new ByteArray(packet, pointerInPacket, length);
                userPublicKey = data.toString();
                pointerInPacket += length;


            } else if (tag == 162 && length > 0) {

                ByteArray data = new ByteArray(packet, pointerInPacket, length);
                userSeed = data.toString();
                pointerInPacket += length;


            } else if (tag == 160 && length > 0) {

                ByteArray data = new ByteArray(packet, pointerInPacket, length);
                userNumberInTag = data.toString();
                pointerInPacket += length;


            } else if (tag == 63 && length > 0) {

                ByteArray data = new ByteArray(packet, pointerInPacket, length);
                groupId = data.toString();
                pointerInPacket += length;


            } else if (tag == 164 && length > 0) {

                ByteArray data = new ByteArray(packet, pointerInPacket, length);
                groupEncodedPrivateKey = data.toString();
                pointerInPacket += length;


            } else {
                // Unknown tags are stepped over by their length, so they do not derail the walk.
                pointerInPacket += length;
            }
        }

        // Order matters: tag 5 together with tag 160 or tag 63 is treated as a peer's request and
        // answered at once, even if key fields are present too. Only packets without tag 5 reach
        // the key-storing branches.
        if (originatorOrGroupId != null && userNumberInTag != null) {
            KeyPacketSender.sendBuddyKeyExchange(originatorOrGroupId, userNumberInTag);
        } else if (originatorOrGroupId != null && groupId != null) {
            KeyPacketSender.sendGroupKeyExchange(originatorOrGroupId, groupId);
        } else if (userPublicKey != null && userSeed != null && userNumberInTag != null) {
            DataHelper dataHelper = DataHelper.getInstance(KeyPacketSender.provider.context);
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("buddy_public_key", userPublicKey);
                contentValues.put("buddy_seed", userSeed);

                // Updates the subscriber row whose number matches; update does not insert, so a
                // missing row stores nothing. A failure is only printed, so the steps below still
                // run.
                dataHelper.dbHelper.getWritableDatabase().update("subscriber", contentValues, "number=?", new String[]{userNumberInTag});
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            // this phone's own keys: they open the one-to-one texts sent to it encrypted, those
            // that waited for them first
            if (userNumberInTag.equals(DialerService.getUserNumber())) {
                SessionRegistry.currentId = userSeed;
                SessionRegistry.currentTag = userPublicKey;
                MultipartDecryptor.decryptMultipart(dataHelper.readableDatabase.rawQuery("SELECT * FROM multipartmessages"
                        + " WHERE is_decrypted = 0 AND is_outgoing = 0 AND groupid = ''", null), userNumberInTag,
                        KeyPacketSender.provider.context);
            }
            // Copies the keys into the waiting retrier's session and forgets it; with no pending
            // entry the keys are kept only in the database.
            if (pendingSessions.containsKey(userNumberInTag)) {
                HandshakeRetrier retrier = pendingSessions.get(userNumberInTag);
                retrier.session.buddyPublicKey = userPublicKey;
                retrier.session.buddySeed = userSeed;

                pendingSessions.remove(userNumberInTag);
            }
            // Interrupting ends the retry thread; removing the entry lets a later request register
            // a new thread.
            if (SessionRegistry.pendingThreads.containsKey(userNumberInTag)) {
                SessionRegistry.pendingThreads.get(userNumberInTag).interrupt();
                SessionRegistry.pendingThreads.remove(userNumberInTag);
            }

        } else if (userPublicKey != null && userSeed != null && groupId != null && groupEncodedPrivateKey != null) {
            DataHelper dataHelper = DataHelper.getInstance(KeyPacketSender.provider.context);
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("buddy_public_key", userPublicKey);
                contentValues.put("buddy_seed", userSeed);
                contentValues.put("group_private_key", groupEncodedPrivateKey);
                contentValues.put("is_encrypted_group", 1);

                // As above, only an existing group_table row is updated, and failures are only
                // printed.
                dataHelper.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid=?", new String[]{groupId});
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            if (pendingSessions.containsKey(groupId)) {
                HandshakeRetrier retrier = pendingSessions.get(groupId);
                retrier.session.buddyPublicKey = userPublicKey;
                retrier.session.buddySeed = userSeed;
                retrier.session.groupPrivateKey = groupEncodedPrivateKey;
                pendingSessions.remove(groupId);
            }
            if (SessionRegistry.pendingThreads.containsKey(groupId)) {
                SessionRegistry.pendingThreads.get(groupId).interrupt();
                SessionRegistry.pendingThreads.remove(groupId);
            }
        }
    }

}
