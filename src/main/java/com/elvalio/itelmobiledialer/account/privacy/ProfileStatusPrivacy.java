/*
 * Reads a reply packet of type-length-value attributes from the switch and takes the nonce from
 * it. It then builds privacy request packets according to the stored STATUS_PRIVACY preference.
 * Each request carries the user id, the nonce, a digest of nonce, user id and password, an
 * except-list flag and a list of jid entries. Values 0 and 2 send one packet holding the single
 * entry "-1", with the flag set or cleared. Value 1 sends the keys of DialerCache.photoIds in
 * blocks of 50, one packet per block. Any other value, or a reply without a nonce, sends nothing.
 */
package com.elvalio.itelmobiledialer.account.privacy;

import android.util.Log;

import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CryptoUtil;

import java.util.ArrayList;

public final class ProfileStatusPrivacy {
    /**
     * Writes a 4-byte header whose bytes 2 and 3 hold the total length, then attributes laid out
     * as 2-byte type, 2-byte length and value. It returns the number of bytes written, which
     * sendToSwitch uses as the packet length. The caller must size buffer for the whole packet.
     */
    private static int buildPrivacyRequest(byte[] buffer, String nonce, ArrayList<String> jids, boolean isExceptList) {
        int pos = 0;

        buffer[pos++] = (byte) 0;
        buffer[pos++] = (byte) 112;

        // bytes 2 and 3 hold the total length, filled in at the end
        pos += 2;

        buffer[pos++] = (byte) 0;
        buffer[pos++] = (byte) 1;


        byte[] userIdByte = UserSession.getUserId().getBytes();

        buffer[pos++] = (byte) 0;
        buffer[pos++] = (byte) userIdByte.length;

        for (int i = 0; i < userIdByte.length; i++) {
            buffer[pos++] = userIdByte[i];
        }


        buffer[pos++] = (byte) 0;
        buffer[pos++] = (byte) 5;//nonce attribute


        byte[] nonceByte = nonce.getBytes();

        buffer[pos++] = (byte) 0;
        buffer[pos++] = (byte) nonceByte.length;//privacy nonce length

        for (int i = 0; i < nonceByte.length; i++) {
            buffer[pos++] = nonceByte[i];
        }


        buffer[pos++] = 0;
        buffer[pos++] = 2;// password attribute

        ByteArray privacyPassword = new ByteArray(100);
        ByteArray tempPassword = new ByteArray(100);
        // The digest input is nonce, then user id, then password, all concatenated, so reordering
        // the appends changes the digest that is sent.
        tempPassword.append(nonce).append(UserSession.getUserId()).append(UserSession.getPassword());

        //generate privacy password by hashing the tempPassword
        CryptoUtil.digest(privacyPassword, tempPassword);

        byte[] privacyPasswordByte = privacyPassword.getBytes();

        buffer[pos++] = 0; // password length
        buffer[pos++] = (byte) privacyPasswordByte.length;
        for (int i = 0; i < privacyPasswordByte.length; i++) {
            buffer[pos++] = privacyPasswordByte[i];
        }

        // now for the actual privacy type we are sending

        buffer[pos++] = (byte) 0;
        // Attribute type 0xA5, length 2: its 16-bit value is 1 for an except list and 0 otherwise.
        buffer[pos++] = (byte) 0xA5;
        buffer[pos++] = 0;
        buffer[pos++] = 2;
        buffer[pos++] = 0;
        if (isExceptList) {
            buffer[pos++] = 1;
        } else {
            buffer[pos++] = 0;
        }

        if (jids != null) {
            for (String s : jids) {
                buffer[pos++] = 0;
                buffer[pos++] = (byte) 0xA0;
                byte[] jidByte = s.getBytes();
                buffer[pos++] = 0;
                buffer[pos++] = (byte) jidByte.length;
                for (byte b : jidByte) {
                    buffer[pos++] = b;
                }
            }
        } else {
            // With no list, one 0xA0 entry holding "-1" is written in place of jids.
            buffer[pos++] = 0;
            buffer[pos++] = (byte) 0xA0;
            byte[] jidByte = "-1".getBytes();
            buffer[pos++] = 0;
            buffer[pos++] = (byte) jidByte.length;
            for (byte b : jidByte) {
                buffer[pos++] = b;
            }
        }




        // The size includes the 4-byte header and is stored big-endian; for example 300 gives
        // buffer[2] = 1 and buffer[3] = 44.
        int size = pos;
        buffer[2] = (byte) ((size >> 8) & 0xff);
        buffer[3] = (byte) (size & 0xff);
        return size;
    }

    public static void handleProfileStatusPrivacyCallBack(byte[] buffer) {

        int total = 0;
        int attributeType = 0;
        int len;

        // Anything shorter than 4 bytes has no length header to read.
        if (buffer == null || buffer.length < 4)
            return;
        total = (buffer[2] & 0xff) << 8;
        total |= buffer[3] & 0xff;
        // Clamping to the array length keeps a header that claims too much from driving reads past
        // the end.
        if (total > buffer.length)
            total = buffer.length;
        int i = 4;
        String nonce = null;
        // Each attribute needs 4 bytes for its type and length before its value.
        while (i + 4 <= total) {
            attributeType = (buffer[i++] & 0xff) << 8;
            attributeType |= buffer[i++] & 0xff;

            Log.d("ProfileStatusPrivacy", "processSetProfileStatusPrivacyCallBack: attributeType = " + attributeType);

            len = (buffer[i++] & 0xff) << 8;
            len |= buffer[i++] & 0xff;
            // Parsing stops at the first attribute whose declared length runs past the packet end.
            if (len > total - i)
                break;
            // Attribute 5 carries the nonce; if it appears more than once, the last one wins.
            if (attributeType == 5 && len > 0) {
                ByteArray ba = new ByteArray(buffer, i, len);
                Log.d("ProfileStatusPrivacy", "processSetProfileStatusPrivacyCallBack: PASSWORD_NONCE: " + ba.toString());
                nonce = ba.toString();
                i += len;
            } else if (attributeType == 3 && len > 0 && i + 2 <= total) {
                int request_status = 0;
                request_status = (buffer[i++] & 0xff) << 8;
                request_status |= buffer[i++] & 0xff;
                Log.d("ProfileStatusPrivacy", "processSetProfileStatusPrivacyCallBack: request STATUS: " + request_status);
            } else {
                i += len;
            }
        }

        // Without a nonce no digest can be formed, so no request is sent.
        if (nonce == null)
            return;
        int privacy = AccountPrefs.getIntPref("STATUS_PRIVACY");
        Log.d("ProfileStatusPrivacy", "changePrivacy: profile picture privacy = " + privacy + " nonce = " + nonce);
        if (privacy == 0) {
            // A fresh array is assigned, so the received packet is left unchanged.
            buffer = new byte[1000];
            sendToSwitch(buffer, buildPrivacyRequest(buffer, nonce, null, true));
        } else if (privacy == 1) {
            ArrayList<String> jids = new ArrayList<>(DialerCache.photoIds.keySet());
            Log.d("ProfileStatusPrivacy", "processSetProfileStatusPrivacyCallBack: subscribers list size = " + jids.size());
            final int blockSize = 50;
            ArrayList<String> tempJids;
            // Splits the keys into blocks of 50; 120 keys give blocks of 50, 50 and 20, so three
            // packets are sent.
            for (int i0 = 0; i0 < jids.size(); i0 += blockSize) {
                Log.d("ProfileStatusPrivacy", "processSetProfileStatusPrivacyCallBack: outer loop i = " + i0);
                tempJids = new ArrayList<>();
                for (int j = 0; j < blockSize; j++) {
                    if (j + i0 < jids.size()) {
                        Log.d("ProfileStatusPrivacy", "processSetProfileStatusPrivacyCallBack: inner loop j=" + j);
                        tempJids.add(jids.get(i0 + j));
                    } else {
                        break;
                    }
                }
                // 1000 bytes cover the header and fixed attributes, plus 4 bytes of type and
                // length for each jid and its bytes.
                int capacity = 1000;
                for (String s : tempJids) {
                    capacity += 4 + s.getBytes().length;
                }
                buffer = new byte[capacity];
                sendToSwitch(buffer, buildPrivacyRequest(buffer, nonce, tempJids, true));
            }
        } else if (privacy == 2) {
            buffer = new byte[1000];
            sendToSwitch(buffer, buildPrivacyRequest(buffer, nonce, null, false));
        }

    }

    /** The packets go to the switch over the signalling socket of the running SIPProvider. */
    private static void sendToSwitch(byte[] buffer, int length) {
        SIPProvider provider = SIPProvider.getInstance();
        provider.sendPacket(provider.serverAddress, buffer, length);
    }
}
