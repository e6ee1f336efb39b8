package com.elvalio.itelmobiledialer.e2eencryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals and opens end-to-end encrypted message text with the key pair stored for a buddy or a group
 * (seed and public key, as exchanged by KeyRegistry). The cipher text is a 12-byte nonce followed by
 * AES-GCM output under SHA-256(seed + public key), in Base64: it travels as message text, and the
 * readers hand over that text's bytes. Text that does not open with these keys (sent before the
 * keys were exchanged, or not encrypted at all) is handed back as it came, so the reader still sees it.
 */
public final class End2EndEncryption {

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private End2EndEncryption() {
    }

    public static byte[] decrypt(byte[] cipherText, String seed, String publicKey) {
        if (cipherText == null || seed == null || publicKey == null) {
            return cipherText;
        }
        try {
            byte[] sealed = Base64.decode(cipherText, Base64.NO_WRAP);
            if (sealed.length <= NONCE_LENGTH + TAG_BITS / 8) {
                return cipherText;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(seed, publicKey),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(sealed, 0, NONCE_LENGTH)));
            return cipher.doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH);
        } catch (Exception e) {
            return cipherText;
        }
    }

    /** What decrypt opens with the same keys: a fresh nonce and the sealed text, in Base64. */
    public static byte[] encrypt(byte[] plainText, String seed, String publicKey) throws Exception {
        byte[] nonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(seed, publicKey), new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = Arrays.copyOf(nonce, NONCE_LENGTH + cipher.getOutputSize(plainText.length));
        cipher.doFinal(plainText, 0, plainText.length, sealed, NONCE_LENGTH);
        return Base64.encode(sealed, Base64.NO_WRAP);
    }

    private static SecretKeySpec key(String seed, String publicKey) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest((seed + publicKey).getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
