package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The password digest of the signalling and HTTP requests: MD5 of the bytes the caller has put
 * together (nonce + user + secret), written as 32 lowercase hex characters, the form the server
 * compares with.
 */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    /** MD5 of {@code in} as lowercase hex; {@code out} is emptied and receives the 32 characters. */
    public static void hash(ByteArray out, ByteArray in) {
        out.reset();
        out.append(md5Hex(in.getBytes()));
    }

    /** Same digest as {@link #hash}; the name the key-exchange and privacy code call. */
    public static void digest(ByteArray out, ByteArray in) {
        hash(out, in);
    }

    /** Same digest as {@link #hash}; the name the sign-up packet code calls. */
    public static void createDigest(ByteArray out, ByteArray in) {
        hash(out, in);
    }

    /** Same digest as {@link #hash}; the name the IM history request calls. */
    public static void md5(ByteArray out, ByteArray in) {
        hash(out, in);
    }

    /** MD5 of the UTF-8 bytes of {@code text} as lowercase hex. */
    public static String md5Hex(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java and Android runtime has MD5
            throw new IllegalStateException(e);
        }
    }
}
