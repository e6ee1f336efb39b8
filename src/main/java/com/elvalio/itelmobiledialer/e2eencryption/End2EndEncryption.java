package com.elvalio.itelmobiledialer.e2eencryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens end-to-end encrypted message text with the key pair stored for a buddy or a group (seed and
 * public key, as exchanged by KeyRegistry). The cipher text is a 12-byte nonce followed by AES-GCM
 * output under SHA-256(seed + public key). Text that does not open with these keys (sent before the
 * keys were exchanged, or not encrypted at all) is handed back as it came, so the reader still sees it.
 */
public final class End2EndEncryption {

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private End2EndEncryption() {
    }

    public static byte[] decrypt(byte[] cipherText, String seed, String publicKey) {
        if (cipherText == null || seed == null || publicKey == null
                || cipherText.length <= NONCE_LENGTH + TAG_BITS / 8) {
            return cipherText;
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest((seed + publicKey).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(cipherText, 0, NONCE_LENGTH)));
            return cipher.doFinal(cipherText, NONCE_LENGTH, cipherText.length - NONCE_LENGTH);
        } catch (Exception e) {
            return cipherText;
        }
    }
}
