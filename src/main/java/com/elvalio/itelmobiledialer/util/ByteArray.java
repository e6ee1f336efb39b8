package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer that the signalling code builds and parses its packets in. SIP text and the
 * binary TLV packets share it, so appends of text and of raw bytes can be mixed; text is written
 * as UTF-8. The used bytes are {@code arr[offset .. offset+length)}: a received datagram can be
 * wrapped without a copy, which is why the parsers read {@code arr} at {@code offset + i}.
 * Serializable because multipart messages keep their parts in it.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] arr;
    public int offset;
    public int length;
    /** False while {@code arr} is a wrapped packet: the first append copies it, never writes into it. */
    private boolean owned = true;

    public ByteArray() {
        this(64);
    }

    public ByteArray(int capacity) {
        arr = new byte[Math.max(capacity, 1)];
    }

    public ByteArray(String text) {
        this(text == null ? 16 : text.length() + 16);
        append(text);
    }

    public ByteArray(byte[] bytes) {
        this(bytes == null ? 16 : bytes.length + 16);
        append(bytes);
    }

    /** Wraps part of a received packet without copying it. */
    public ByteArray(byte[] bytes, int offset, int length) {
        this.arr = bytes;
        this.offset = offset;
        this.length = length;
        this.owned = false;
    }

    /** Makes room for {@code extra} more bytes after the used part. */
    private void ensure(int extra) {
        if (!owned) {
            arr = Arrays.copyOfRange(arr, offset, offset + length + Math.max(extra, 16));
            offset = 0;
            owned = true;
        }
        int need = offset + length + extra;
        if (need > arr.length) {
            arr = Arrays.copyOf(arr, Math.max(need, arr.length * 2));
        }
    }

    public ByteArray append(byte[] bytes, int from, int count) {
        if (bytes == null || count <= 0) {
            return this;
        }
        ensure(count);
        System.arraycopy(bytes, from, arr, offset + length, count);
        length += count;
        return this;
    }

    public ByteArray append(byte[] bytes) {
        return bytes == null ? this : append(bytes, 0, bytes.length);
    }

    public ByteArray append(ByteArray other) {
        return other == null ? this : append(other.arr, other.offset, other.length);
    }

    public ByteArray append(String text) {
        return text == null ? this : append(text.getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray append(char c) {
        return append(String.valueOf(c));
    }

    /** Appends the decimal text of the number (SIP headers such as CSeq carry numbers as text). */
    public ByteArray append(int value) {
        return append(Integer.toString(value));
    }

    public ByteArray append(long value) {
        return append(Long.toString(value));
    }

    /** Appends one raw byte (the low 8 bits), for binary packet fields. */
    public ByteArray appendByte(int value) {
        ensure(1);
        arr[offset + length] = (byte) value;
        length++;
        return this;
    }

    /** The byte at index {@code i} of the used part. */
    public byte charAt(int i) {
        return arr[offset + i];
    }

    /** Same as {@link #charAt(int)}; the packet builders copy bytes with it. */
    public byte getCharacterAt(int i) {
        return charAt(i);
    }

    /** A copy of the used bytes. */
    public byte[] getBytes() {
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Empties the buffer and keeps its storage for reuse. */
    public void reset() {
        if (!owned) {
            arr = new byte[64];
            owned = true;
        }
        offset = 0;
        length = 0;
    }

    /** Replaces the contents with those of {@code other}. */
    public void copy(ByteArray other) {
        reset();
        append(other);
    }

    public void copy(byte[] bytes) {
        reset();
        append(bytes);
    }

    /**
     * Index of the first occurrence of {@code text} in the used part, or -1.
     */
    public int iTelStrstr(String text) {
        return indexOf(text.getBytes(StandardCharsets.UTF_8), 0);
    }

    private int indexOf(byte[] key, int from) {
        outer:
        for (int i = from; i <= length - key.length; i++) {
            for (int k = 0; k < key.length; k++) {
                if (arr[offset + i + k] != key[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private int lineEnd(int from) {
        int i = from;
        while (i < length && arr[offset + i] != '\r' && arr[offset + i] != '\n') {
            i++;
        }
        return i;
    }

    /**
     * Finds {@code key} and appends to {@code out} the value after it, up to the end of its line
     * ("\r") and at most {@code maxLen} bytes; spaces right after the key are skipped. Leaves
     * {@code out} untouched when the key is absent. Reads SDP/SIP values such as
     * "a=chunk-size: 1024".
     */
    public void getStrValueUptoSlashR(String key, ByteArray out, int maxLen) {
        int at = indexOf(key.getBytes(StandardCharsets.UTF_8), 0);
        if (at < 0) {
            return;
        }
        int start = at + key.getBytes(StandardCharsets.UTF_8).length;
        while (start < length && (arr[offset + start] == ' ' || arr[offset + start] == '\t')) {
            start++;
        }
        int end = lineEnd(start);
        out.append(arr, offset + start, Math.min(end - start, maxLen));
    }

    /**
     * Finds {@code key} and appends to {@code out} its whole line, key included, up to "\r" and
     * at most {@code maxLen} bytes: copies a header such as "Call-ID: x" as it stands.
     */
    public void getStrUptoSlashR(ByteArray key, ByteArray out, int maxLen) {
        int at = indexOf(key.getBytes(), 0);
        if (at < 0) {
            return;
        }
        int end = lineEnd(at);
        out.append(arr, offset + at, Math.min(end - at, maxLen));
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
