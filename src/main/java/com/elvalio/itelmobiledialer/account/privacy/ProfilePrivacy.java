/*
 * Answers a server privacy message by reading its nonce attribute and sending packets that set who
 * may see the profile picture, according to the stored PROFILE_PICTURE_PRIVACY value. Both
 * directions use a four-byte header whose bytes 2 and 3 hold the total length big-endian, followed
 * by attributes made of a two-byte type, a two-byte length and the value. packetCapacity sizes
 * each buffer from the same fields buildPrivacyPacket writes, and each packet carries a hash of
 * the nonce, username and password from UserSession.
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

/**
 * Handles the server's privacy callback for profile-picture visibility,
 * pushing updated privacy lists to the server.
 */
public final class ProfilePrivacy {

    private static int buildPrivacyPacket(byte[] buffer, String nonce,
                                          ArrayList<String> subscribers, boolean showPhoto) {
        int offset = 0;
        // The header has two fixed bytes, then two length bytes patched at the end once the size
        // is known.
        buffer[offset++] = 0;
        buffer[offset++] = 0x70;
        // length placeholder (fully populated below)
        buffer[offset++] = 0;
        buffer[offset++] = 0;
        // The first attribute, type 1, carries the username bytes.
        buffer[offset++] = 0;
        buffer[offset++] = 1;
        byte[] uidBytes = UserSession.getUsername().getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) uidBytes.length;
        for (byte b : uidBytes) {
            buffer[offset++] = b;
        }
        buffer[offset++] = 0;
        buffer[offset++] = 5;
        byte[] nonceBytes = nonce.getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) nonceBytes.length;
        for (byte b : nonceBytes) {
            buffer[offset++] = b;
        }
        // Attribute type 2 carries the hash of nonce, username and password, which CryptoUtil.hash
        // writes into temp.
        buffer[offset++] = 0;
        buffer[offset++] = 2;
        ByteArray temp = new ByteArray(100);
        ByteArray temp2 = new ByteArray(100);
        temp2.append(nonce).append(UserSession.getUsername()).append(UserSession.getPassword());
        CryptoUtil.hash(temp, temp2);
        byte[] password = temp.getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) password.length;
        for (byte b : password) {
            buffer[offset++] = b;
        }
        // This attribute has a two-byte value whose low byte is 1 when the photo is shown and 0
        // when hidden.
        buffer[offset++] = 0;
        buffer[offset++] = -90;
        buffer[offset++] = 0;
        buffer[offset++] = 2;
        buffer[offset++] = 0;
        if (showPhoto) {
            buffer[offset++] = 1;
        } else {
            buffer[offset++] = 0;
        }
        // Each subscriber id becomes its own attribute; with no list, a single "-1" entry is sent,
        // as the everyone and nobody settings do.
        if (subscribers != null) {
            for (String imId : subscribers) {
                buffer[offset++] = 0;
                buffer[offset++] = -96;
                byte[] idBytes = imId.getBytes();
                buffer[offset++] = 0;
                buffer[offset++] = (byte) idBytes.length;
                for (byte b : idBytes) {
                    buffer[offset++] = b;
                }
            }
        } else {
            buffer[offset++] = 0;
            buffer[offset++] = -96;
            byte[] wildcard = "-1".getBytes();
            buffer[offset++] = 0;
            buffer[offset++] = (byte) wildcard.length;
            for (byte b : wildcard) {
                buffer[offset++] = b;
            }
        }
        // The length counts the header too: 300 bytes written gives buffer[2] = 1 and buffer[3] =
        // 44.
        int length = offset;
        buffer[2] = (byte) ((length >> 8) & 0xFF);
        buffer[3] = (byte) (length & 0xFF);
        return length;
    }

    private static int packetCapacity(String nonce, ArrayList<String> subscribers) {
        // Mirrors buildPrivacyPacket: 4 header bytes, then 4 bytes of type and length per
        // attribute plus its value, with 6 for the show-photo attribute. The hash is recomputed
        // only to get its length, and the result is at least 1000.
        int size = 4 + 4 + UserSession.getUsername().getBytes().length
                + 4 + nonce.getBytes().length;
        ByteArray temp = new ByteArray(100);
        ByteArray temp2 = new ByteArray(100);
        temp2.append(nonce).append(UserSession.getUsername()).append(UserSession.getPassword());
        CryptoUtil.hash(temp, temp2);
        size += 4 + temp.getBytes().length + 6;
        if (subscribers != null) {
            for (String imId : subscribers) {
                size += 4 + imId.getBytes().length;
            }
        } else {
            size += 4 + "-1".getBytes().length;
        }
        return Math.max(1000, size);
    }

    /** Parses the privacy response and sends packets for the saved profile picture privacy. */
    public static void handlePrivacyCallback(byte[] responseBuffer) {
        // A message shorter than the header is ignored.
        if (responseBuffer == null || responseBuffer.length < 4) {
            return;
        }
        String nonce = null;
        int position = 4;
        int length = ((responseBuffer[2] & 0xFF) << 8) | (responseBuffer[3] & 0xFF);
        // The declared length is capped at the buffer size, and the loop stops once fewer than
        // four bytes remain for an attribute header.
        length = Math.min(length, responseBuffer.length);
        while (position + 4 <= length) {
            int attributeType = (((responseBuffer[position++] & 0xFF) << 8)
                    | (responseBuffer[position++] & 0xFF));
            Log.d("ProfilePicturePrivacy",
                    "processSetProfileStatusPrivacyCallBack: attributeType = " + attributeType);
            int attributeValueLength = (responseBuffer[position++] & 0xFF) << 8
                    | (responseBuffer[position++] & 0xFF);
            // A value running past the end stops parsing; a nonce read before it is still used.
            if (attributeValueLength > length - position) {
                break;
            }
            // If several type-5 attributes arrive, the last one sets the nonce.
            if (attributeType == 5 && attributeValueLength > 0) {
                ByteArray stringBuffer = new ByteArray(responseBuffer, position, attributeValueLength);
                Log.d("ProfilePicturePrivacy",
                        "processSetProfileStatusPrivacyCallBack: PASSWORD_NONCE: " + stringBuffer.toString());
                nonce = stringBuffer.toString();
                position += attributeValueLength;
            } else if (attributeType == 3 && attributeValueLength >= 2) {
                int requestedStatus = ((responseBuffer[position++] & 0xFF) << 8)
                        | (responseBuffer[position++] & 0xFF);
                Log.d("ProfilePicturePrivacy",
                        "processSetProfileStatusPrivacyCallBack: request STATUS: " + requestedStatus);
            } else {
                position += attributeValueLength;
            }
        }
        // Without a nonce nothing is sent. Setting 0 sends the "-1" entry with the photo shown, 2
        // sends it hidden, and a value outside 0 to 2 sends nothing.
        if (nonce != null) {
            int photoPrivacy = AccountPrefs.getIntPref("PROFILE_PICTURE_PRIVACY");
            Log.d("ProfilePicturePrivacy",
                    "changePrivacy: profile picture privacy = " + photoPrivacy + " nonce = " + nonce);
            if (photoPrivacy == 0) {
                byte[] buffer = new byte[packetCapacity(nonce, null)];
                int packetLength = buildPrivacyPacket(buffer, nonce, null, true);
                sendToSwitch(buffer, packetLength);
            } else if (photoPrivacy == 1) {
                // Setting 1 copies the keys of DialerCache.photoIds and sends them 50 per packet:
                // 120 ids give packets of 50, 50 and 20, and an empty map sends none.
                ArrayList<String> friends = new ArrayList<>(DialerCache.photoIds.keySet());
                Log.d("ProfilePicturePrivacy",
                        "processSetProfileStatusPrivacyCallBack: subscribers list size = " + friends.size());
                for (int j = 0; j < friends.size(); j += 50) {
                    Log.d("ProfilePicturePrivacy",
                            "processSetProfileStatusPrivacyCallBack: outer loop i = " + j);
                    ArrayList<String> chunk = new ArrayList<>();
                    for (int k = 0; k < 50 && j + k < friends.size(); k++) {
                        Log.d("ProfilePicturePrivacy",
                                "processSetProfileStatusPrivacyCallBack: inner loop j=" + k);
                        chunk.add(friends.get(j + k));
                    }
                    byte[] buffer = new byte[packetCapacity(nonce, chunk)];
                    int packetLength = buildPrivacyPacket(buffer, nonce, chunk, true);
                    sendToSwitch(buffer, packetLength);
                }
            } else if (photoPrivacy == 2) {
                byte[] buffer = new byte[packetCapacity(nonce, null)];
                int packetLength = buildPrivacyPacket(buffer, nonce, null, false);
                sendToSwitch(buffer, packetLength);
            }
        }
    }

    /** The packets go to the switch over the signalling socket of the running SIPProvider. */
    private static void sendToSwitch(byte[] buffer, int length) {
        SIPProvider provider = SIPProvider.getInstance();
        provider.sendPacket(provider.serverAddress, buffer, length);
    }
}
