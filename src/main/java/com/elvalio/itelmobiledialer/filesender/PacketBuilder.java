/*
 * Builds the byte layouts of the file transfer packets. Every packet starts with a type byte and a
 * two-byte big-endian total length, the ByteBuffer default order. Data packets then carry
 * type-length-value fields, while ACK_DATA, CONFIRMATION and type 6 packets carry bare sequence
 * ids. Ids up to SequenceConfig.SEQUENCE_THRESHOLD take 2 bytes; larger ones take 4.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

import java.nio.ByteBuffer;

public final class PacketBuilder {
    public static final int ACK_DATA = 2;
    public static final int ASK = 3;
    public static final int CONFIRMATION = 5;
    public static final int END_ACK = 4;
    public static boolean logEnabled = true;

    /**
     * The field is a one-byte type, a two-byte big-endian length and len bytes copied from data,
     * which must hold at least len bytes.
     */
    private static byte[] buildField(short type, short len, byte[] data) {
        byte[] a = new byte[3 + len];
        a[0] = (byte) (type & 0xFF);
        a[1] = (byte) ((len >> 8) & 0xFF);
        a[2] = (byte) (len & 0xFF);
        System.arraycopy(data, 0, a, 3, len);
        return a;
    }

    /**
     * Builds packet type 1 with fields in this order: sequence id (type 1), chunk data (type 2)
     * and, only for id 0, the hash (type 3). For id 0 with 1024 data bytes and a 32-byte hash, the
     * length is 9+32+2+3+1024 = 1070. That equals the 3-byte header plus the 5-byte id field,
     * 1027-byte data field and 35-byte hash field.
     */
    public static byte[] buildDataPacket(int packetSequenceNumber, int datalen, String hash, byte[] data) {

        int sequenceByteCount;
        if (packetSequenceNumber <= SequenceConfig.SEQUENCE_THRESHOLD) {
            sequenceByteCount = 2;
        } else {
            sequenceByteCount = 4;
        }

        int dataLengthByte = 3;
        int actualLen = (packetSequenceNumber == 0 ? (9 + hash.getBytes().length) : 6) + sequenceByteCount;
        actualLen += dataLengthByte + datalen;
        short len = (short) actualLen;
        ByteBuffer b = ByteBuffer.allocate(len);
        byte a = 1;
        b.put(a);
        b.putShort(len);

        if (sequenceByteCount == 2) {
            short shortSeq = (short) packetSequenceNumber;
            byte[] sn = new byte[2];
            sn[1] = (byte) (shortSeq & 0xFF);
            sn[0] = (byte) ((shortSeq >>> 8) & 0xFF);
            b.put(buildField((short) 1, (short) 2, sn));
        } else {
            b.put(buildField((short) 1, (short) 4, encodeSequenceId(packetSequenceNumber)));
        }
        b.put(buildField((short) 2, (short) datalen, data));
        if (packetSequenceNumber == 0) {
            // The hash field length is fixed at 32 bytes, the size of the hex text FileSender
            // produces.
            b.put(buildField((short) 3, (short) 32, hash.getBytes()));
        }
        return b.array();
    }

    /**
     * Writes the first length ids with no per-id field header: ids 5 and 40000 take 2+4 bytes plus
     * the 3-byte header, a length of 9.
     */
    public static byte[] buildAckPacket(int[] sequenceNumbers, int length) {
        if (logEnabled) {
            Log.d("FileTransfer", "****************Creating ACK_DATA Packet****************");
        }
        int actualLen = 0;
        for (int i = 0; i < length; i++) {
            if (sequenceNumbers[i] > SequenceConfig.SEQUENCE_THRESHOLD) {
                actualLen += 4;
            } else {
                actualLen += 2;
            }
            actualLen = (short) actualLen;
        }
        Log.d("FileTransfer", "Calculated ack data length " + actualLen);
        actualLen += 3;
        short len = (short) actualLen;
        ByteBuffer b = ByteBuffer.allocate(len);
        b.put((byte) ACK_DATA);
        b.putShort(len);
        for (int i = 0; i < length; i++) {
            if(sequenceNumbers[i] > SequenceConfig.SEQUENCE_THRESHOLD) {
                b.put(encodeSequenceId(sequenceNumbers[i]));
            } else{
                b.putShort((short) sequenceNumbers[i]);
            }
            if (logEnabled) {
                Log.d("FileTransfer", "Sequenece Id :" + sequenceNumbers[i] + " length: " + b.array().length);
            }
        }
        return b.array();
    }

    /**
     * Length is 5 for ids up to the threshold and 7 above it, for example 7 for id 40000. Above
     * the threshold, enable4ByteIds selects the top-bit-marked form; otherwise the raw int is
     * written.
     */
    public static byte[] buildConfirmationPacket(int sequenceNumber) {

        int lengthByteCount;
        if (sequenceNumber <= SequenceConfig.SEQUENCE_THRESHOLD)
            lengthByteCount = 2;
        else
            lengthByteCount = 4;

        int len = 3 + lengthByteCount;
        ByteBuffer b = ByteBuffer.allocate(len);
        b.put((byte) CONFIRMATION);
        b.putShort((short) len);
        short s;
        if (lengthByteCount == 2) {
            s = (short) sequenceNumber;
            b.putShort(s);
        } else if(SequenceConfig.enable4ByteIds) {
            b.put(encodeSequenceId(sequenceNumber));
        } else {
            b.putInt(sequenceNumber);
        }
        if (logEnabled) {
            Log.d("FileTransfer37", "****************Creating CONFIRMATION Packet****************");
            Log.d("FileTransfer37", "CONFIRMATION Packet sequence Id :" + sequenceNumber);
        }
        return b.array();
    }

    /**
     * Same layout as buildConfirmationPacket but with type byte 6; FileSender sends it in reply to
     * each CONFIRMATION.
     */
    public static byte[] buildAckConfirmationPacket(int sequenceNumber) {

        int lengthByteCount;
        if (sequenceNumber <= SequenceConfig.SEQUENCE_THRESHOLD)
            lengthByteCount = 2;
        else
            lengthByteCount = 4;

        ByteBuffer b = ByteBuffer.allocate(3 + lengthByteCount);

        b.put((byte) 6);
        b.putShort((short) (3 + lengthByteCount));
        if (lengthByteCount == 2) {
            short s = (short) sequenceNumber;

            b.putShort(s);
        } else if(SequenceConfig.enable4ByteIds) {
            b.put(encodeSequenceId(sequenceNumber));
        } else {
            b.putInt(sequenceNumber);
        }

        if (logEnabled) {
            Log.d("FileTransfer37", "****************Creating ACK_CONFIRMATION Packet****************");
            Log.d("FileTransfer37", "ACK_CONFIRMATION Packet sequence Id :" + sequenceNumber);
        }
        return b.array();
    }

    // big-endian id with the top bit set to mark a 4-byte sequence id
    private static byte[] encodeSequenceId(int seq) {
        // For example, 40000 is 0x00009C40 and encodes as 80 00 9C 40.
        long val = seq | 0x80000000L;
        byte[] snBytes = new byte[4];
        snBytes[3] = (byte) (val & 0xFF);
        snBytes[2] = (byte) ((val >>> 8) & 0xFF);
        snBytes[1] = (byte) ((val >>> 16) & 0xFF);
        snBytes[0] = (byte) ((val >>> 24) & 0xFF);
        return snBytes;
    }

}
