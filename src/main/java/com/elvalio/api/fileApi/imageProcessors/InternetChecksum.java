/*
 * Computes a 32-bit Fletcher-style checksum over a byte array by summing its big-endian 16-bit
 * words into two running sums.
 */
package com.elvalio.api.fileApi.imageProcessors;

import java.nio.ByteBuffer;

public final class InternetChecksum {
    // Fletcher-32 over big-endian 16-bit words; odd-length input is padded with a zero byte.
    public static long computeChecksum(byte[] p_data) {
        int	len = p_data.length;
        long sum1 = 0xffff;
        long sum2 = 0xffff;

        if ((len % 2) == 1) {
            ByteBuffer buffer = ByteBuffer.allocate(len + 1);
            buffer.put(p_data);
            buffer.put((byte)0);
            p_data = buffer.array();
        }

        int pos = 0;
        int tlen;

        for (len = p_data.length / 2; len > 0; ) {
            // Words are taken in blocks of at most 359, and both sums are folded back toward 16
            // bits after each block.
            tlen = (len < 359 ? len : 359);
            len -= tlen;
            do {
                sum1 += (p_data[pos] & 0xff) << 8
                        | p_data[pos + 1] & 0xff;
                sum2 += sum1;
                pos += 2;
            } while (--tlen > 0);

            // Folding adds the bits above 16 back into the low half, e.g. 0x10005 becomes 0x0006.
            sum1 = (sum1 & 0xffff) + (sum1 >> 16);
            sum2 = (sum2 & 0xffff) + (sum2 >> 16);
        }

        sum1 = (sum1 & 0xffff) + (sum1 >> 16);
        sum2 = (sum2 & 0xffff) + (sum2 >> 16);

        // sum2 fills the upper 16 bits and sum1 the lower; an empty array skips the loop and
        // yields 0xffffffff.
        return sum2 << 16 | sum1;
    }
}
