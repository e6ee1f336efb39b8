package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SIP/SDP header parsing the signalling and file transfer rest on. */
public class ByteArrayTest {
    private static final String INVITE = "INVITE sip:1@h SIP/2.0\r\nCall-ID: abc123@10.0.0.1\r\n"
            + "Max-Forwards: 70\r\nReason: SIP;cause=480;text=\"Busy\"\r\na=chunk-size: 1024\r\n";

    @Test
    public void readsHeaderLinesAndValues() {
        ByteArray packet = new ByteArray(INVITE);
        ByteArray line = new ByteArray();
        packet.getStrUptoSlashR(new ByteArray("Call-ID:"), line, 150);
        assertEquals("Call-ID: abc123@10.0.0.1", line.toString());

        ByteArray value = new ByteArray();
        packet.getStrValueUptoSlashR("a=chunk-size:", value, 150);
        assertEquals("1024", value.toString());
        value.reset();
        packet.getStrValueUptoSlashR("Max-Forwards:", value, 1);
        assertEquals("7", value.toString());

        assertTrue(packet.iTelStrstr("Reason: SIP") > 0);
        assertEquals(-1, packet.iTelStrstr("Call-Id:"));
        value.reset();
        packet.getStrValueUptoSlashR("Call-Id:", value, 150);
        assertTrue(value.isEmpty());
    }

    @Test
    public void growsAndReadsWrappedPackets() {
        ByteArray b = new ByteArray(2).appendByte(0x01).appendByte(0x0A).append("CSeq: ").append(42L);
        assertEquals(10, b.length);
        assertEquals((byte) 0x0A, b.getCharacterAt(1));
        byte[] datagram = new byte[]{9, 9, 'h', 'i', 9};
        ByteArray wrapped = new ByteArray(datagram, 2, 2);
        assertEquals((byte) 'i', wrapped.charAt(1));
        assertEquals("hi!", wrapped.append('!').toString());
        assertEquals(9, datagram[4]);
    }
}
