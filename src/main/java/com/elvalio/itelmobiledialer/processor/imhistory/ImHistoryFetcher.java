package com.elvalio.itelmobiledialer.processor.imhistory;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CryptoUtil;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Drives an IM history download from the IM server. Each reply packet goes through parse, which
 * turns complete field groups into ImHistoryCache Records. A reply carrying a password nonce (tag
 * 5) is answered with an authenticated request from buildPacket. Any other reply marks its
 * sequence number as received and interrupts worker. provider, history and worker must be set
 * before parse runs, and history's maps and order must exist.
 */
public final class ImHistoryFetcher {

    private SIPProvider provider;
    Thread worker;
    private ImHistoryCache history;

    /**
     * Writes the request into buffer and returns its length. It starts with header bytes 0, 98 and
     * two length bytes, then appends fields, each a 2-byte tag and 2-byte length followed by the
     * value. The high length byte is always 0 and the low byte is the length cast to byte, so each
     * value is expected to be shorter than 256 bytes. The caller's 1000-byte buffer must hold
     * every field, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static int buildPacket(byte[] buffer, String passwordNonce, String userId, String context, String groupId) {
        int length = 0;
        buffer[length++] = (0);
        buffer[length++] = (98);
        // Skips the length slot, which is patched once all fields are written.
        length+=2;

        buffer[length++] = (0);
        buffer[length++] = (1);

        // account id
        byte[] accountName = DialerService.getUserNumber().getBytes();

        buffer[length++] = (0);
        buffer[length++] = ((byte) accountName.length);

        for (int i = 0; i < accountName.length; i++) {
            buffer[length++] = accountName[i];
        }

        buffer[length++] = (0);
        buffer[length++] = (5);
        byte[] password = passwordNonce.getBytes();

        buffer[length++] = (0);
        buffer[length++] = ((byte) password.length);

        for (int i = 0; i < password.length; i++) {
            buffer[length++] = (password[i]);
        }

        buffer[length++]=(0);
        buffer[length++] = (2);

        ByteArray md5 = new ByteArray(100);
        ByteArray digest = new ByteArray(100);

        // The hash input is the nonce, the user's number and the session id concatenated in that
        // order. CryptoUtil.md5 writes the digest of digest into md5.
        digest.append(passwordNonce).append(DialerService.getUserNumber()).append(DialerService.getSessionId());

        CryptoUtil.md5(md5, digest);

        byte[] hash = md5.getBytes();

        buffer[length++]=(0);
        buffer[length++]=((byte) hash.length);

        for (int i = 0; i < hash.length; i++) {
            buffer[length++]=(hash[i]);
        }

        buffer[length++]=(0);
        // Tag 61 carries the context argument; parse passes history.callId here.
        buffer[length++]=(61);

        byte[] contextBytes = context.getBytes();

        buffer[length++]=(0);
        buffer[length++]=((byte) contextBytes.length);

        for (int i = 0; i < contextBytes.length; i++) {
            buffer[length++]=(contextBytes[i]);
        }

        buffer[length++]=(0);
        buffer[length++]=(67);

        byte[] usidBytes = userId.getBytes();
        buffer[length++]=(0);
        buffer[length++]=((byte) usidBytes.length);
        for (int i = 0; i < usidBytes.length; i++) {
            buffer[length++]=(usidBytes[i]);
        }

        // The tag 63 group field is sent only for a non-null, non-empty group id.
        if (groupId != null && groupId.length() > 0) {

            buffer[length++]=(0);
            buffer[length++]=(63);

            byte[] groupBytes = groupId.getBytes();
            buffer[length++]=(0);
            buffer[length++]=((byte) groupBytes.length);

            for (int i = 0; i < groupBytes.length; i++) {
                buffer[length++]=(groupBytes[i]);
            }
        }

        // Unlike the SMS packet, this length counts the four header bytes too. For example, a
        // 40-byte request stores 00 28.
        buffer[2] = (byte) ((length >> 8) & 0xFF);
        buffer[3] = (byte) (length & 0xFF);

        return length;
    }

    /**
     * Parses one reply. Bytes 2 and 3 hold a big-endian length, clamped to the array size, and
     * fields start at offset 4. Each field is a 2-byte tag and 2-byte length. Text tags need a
     * length above 0, and numeric tags 3, 69, 71, 23 and 24 read exactly two bytes as a big-endian
     * number. A non-numeric timestamp, multipart or future timestamp value throws
     * NumberFormatException out of parse.
     */
    public final void parse(byte[] data) {
        if (data.length < 4) {
            return;
        }
        int len =((data[2]) & 0xFF) << 8 | ((data[3]) & 0xFF);
        // Clamping keeps a declared length larger than the packet from reading past the array. A
        // packet shorter than 4 bytes was already ignored above.
        len = Math.min(len, data.length);
        int ptr=4;
        String passPhrase = null;
        String from = null, to = null;
        String message = null, callId = null, timestamp = null;
        int status = -1;
        String groupId = null;
        String multipartIndex = null, multipartTotal = null;
        int editCount = -1;
        String futureTimestamp = null;
        int totalPacketCount = -1;
        int currentPacketSeq=-1;

        while (ptr + 4 <= len){
            int tag =((data[ptr++]) & 0xFF) << 8 | ((data[ptr++]) & 0xFF);
            int tagLen = ((data[ptr++]) & 0xFF) << 8 |((data[ptr++]) & 0xFF);
            // A field claiming more bytes than remain ends parsing, keeping the records already
            // built.
            if (tagLen > len - ptr) {
                break;
            }
            if(tag==5 && tagLen>0){
                ByteArray tmp=new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "PASSWORD_NONCE: " + tmp.toString());

                passPhrase = tmp.toString();
                // The nonce is also kept in history.chatId, and its presence decides the reply
                // sent at the end.
                history.chatId=passPhrase;

                ptr += tagLen;
            }
            else if(tag == 61 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "FROM_USER: " + tmp.toString());
                from = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 62 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "TO_USER: " + tmp.toString());
                to = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 64 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "MESSAGE: " + tmp.toString());
                message = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 65 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "CALL_ID: " + tmp.toString());
                callId = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 66 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "TIME_STAMP: " + tmp.toString());
                timestamp = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 3 && tagLen >= 2) {
                status =((data[ptr++]) & 0xFF) << 8 | ((data[ptr++]) & 0xFF);
                Log.v("IMHistoryFetch", "STATUS: " + status);
            }
            else if(tag == 63 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "GROUP_ID: " + tmp.toString());
                groupId = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 68 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                // The value is "index/total". For example, "2/5" gives index 2 and total 5; a
                // value without "/" leaves both unset.
                String[] parts = tmp.toString().split("/");
                if (parts.length >= 2) {
                    multipartIndex = parts[0];
                    multipartTotal = parts[1];
                }
                Log.v("IMHistoryFetch", "MULTI_PART: " + multipartIndex);
                ptr += tagLen;
            }
            else if(tag == 69 && tagLen >= 2) {
                editCount =((data[ptr++]) & 0xFF) << 8 | ((data[ptr++]) & 0xFF);
                Log.v("IMHistoryFetch", "EDIT_COUNT: " + editCount);
            }
            else if(tag == 70 && tagLen > 0) {
                ByteArray tmp = new ByteArray(data, ptr, tagLen);
                Log.v("IMHistoryFetch", "FUTURE_TIME_STAMP: " + tmp.toString());
                futureTimestamp = tmp.toString();
                ptr += tagLen;
            }
            else if(tag == 71 && tagLen >= 2) {
                totalPacketCount = ((data[ptr++]) & 0xFF) << 8 | ((data[ptr++]) & 0xFF);
                Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + totalPacketCount);
            }
            else if(tag == 23 && tagLen >= 2) {
                int totalCount= ((data[ptr++]) & 0xFF) << 8 | ((data[ptr++]) & 0xFF);
                // The received array is sized from the first tag 23 only; later counts are logged
                // but change nothing.
                if(history.received==null) {
                    history.received = new boolean[totalCount];
                    history.expected = totalCount;
                }
                Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + totalCount);
            }
            else if(tag == 24 && tagLen >= 2) {
                // Sequence numbers are 1-based; the last one seen in the packet is used below.
                currentPacketSeq= ((data[ptr++]) & 0xFF) << 8 | ((data[ptr++]) & 0xFF);
                Log.v("IMHistoryFetch", "CURRENT_PACKET_SEQ: " + currentPacketSeq);
            }
            else{
                ptr+=tagLen;
            }

            // This check runs after every field, so a record is completed by whichever of these
            // seven fields arrives last. Optional fields such as multipart or edit count must come
            // before that field, because all values are reset after the record is built.
            if(from != null && to != null && message != null
                    && timestamp != null
                    && status != -1
                    && groupId!= null
                    && callId !=null) {
                ImHistoryCache.Record r = history.new Record();
                r.from = from;
                r.to = to;
                r.message = message;
                r.timeStamp = Long.parseLong(timestamp);
                r.status = status;
                r.groupId=groupId;
                r.callId=callId;

                if(multipartTotal != null) {
                    r.multipartTotal = Integer.parseInt(multipartTotal);
                }

                if(multipartIndex != null) {
                    r.multipartIndex = Integer.parseInt(multipartIndex);
                }

                if(editCount != -1) {
                    r.editCount = editCount;
                }

                if (futureTimestamp != null) {
                    r.futureTimeStamp = Long.parseLong(futureTimestamp);
                }

                if (totalPacketCount != -1) {
                    r.totalCount = totalPacketCount;
                }

                // records are grouped by sender, receiver and time; a call id is stored only once
                String key = r.from + r.to + r.timeStamp;
                // A repeated call id is dropped, so a packet sent twice does not duplicate
                // records.
                if (!history.messagesById.containsKey(r.callId)) {
                    history.messagesById.put(r.callId, r);
                    if (!history.messagesByKey.containsKey(key)) {
                        history.messagesByKey.put(key, new ArrayList<>());
                    }
                    history.messagesByKey.get(key).add(r);
                    // The group is re-sorted after every insert so each list always follows
                    // history.order.
                    Collections.sort(history.messagesByKey.get(key), history.order);
                }

                // Clearing the values lets the next field group in the same packet build a fresh
                // record.
                from = null;
                to = null;
                message = null;
                timestamp = null;
                status = -1;
                groupId=null;
                callId=null;
                multipartTotal=null;
                multipartIndex=null;
                editCount=-1;
                futureTimestamp=null;
                totalPacketCount=-1;
            }
        }
        // A nonce reply is answered with the authenticated request to provider.imServerAddress; it
        // neither marks a sequence nor interrupts worker.
        if(passPhrase!=null){
            byte[] buffer = new byte[1000];
            int length = buildPacket(buffer, passPhrase, history.userId, history.callId,history.groupId);
            DatagramPacket packet = new DatagramPacket(buffer, length);
            packet.setSocketAddress(provider.imServerAddress);
            provider.sendPacket(packet);
        }
        else{
            // Only a sequence within 1..expected is recorded, and only the first time. For
            // example, seq 3 sets received[2], and a repeat leaves receivedCount unchanged.
            if(history.received != null && currentPacketSeq >= 1
                    && currentPacketSeq <= history.received.length
                    && !history.received[currentPacketSeq-1]){
                history.received[currentPacketSeq-1]=true;
                history.receivedCount++;
            }
            // worker is interrupted after every non-nonce packet, even when no valid sequence was
            // present.
            worker.interrupt();
        }
    }
}
