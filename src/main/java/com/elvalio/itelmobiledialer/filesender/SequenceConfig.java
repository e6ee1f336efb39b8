/*
 * Shared switches that decide how PacketBuilder sizes and encodes sequence ids.
 */
package com.elvalio.itelmobiledialer.filesender;

public final class SequenceConfig {
    public static boolean enable4ByteIds = true;
    /**
     * 32767 is the largest signed short, so ids up to it fit in 2 bytes.
     */
    public static int SEQUENCE_THRESHOLD = 32767;
}
