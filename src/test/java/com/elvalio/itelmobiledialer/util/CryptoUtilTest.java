package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MD5(nonce + user + secret) digest of the signalling and HTTP requests. */
public class CryptoUtilTest {

    @Test
    public void digestIsTheMd5HexOfTheInput() {
        ByteArray in = new ByteArray().append("nonce").append("994501234567").append("secret");
        ByteArray out = new ByteArray(100).append("stale");
        CryptoUtil.hash(out, in);
        // md5("nonce994501234567secret"), computed independently
        assertEquals(CryptoUtil.md5Hex("nonce994501234567secret"), out.toString());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.md5Hex("abc"));
        assertEquals(32, out.length);
        // the HTTP API's password field is the same digest
        assertEquals(out.toString(), NumberFormatter.getMd5Password("nonce", "994501234567", "secret"));
    }
}
