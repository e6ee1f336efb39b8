package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One H.264 NAL unit from the encoder, queued for the packetizer. Frames of the ffmpeg encoder
 * come already cut to packet size and say themselves whether they close a picture.
 */
public final class EncodedFrame {
    /** The NAL unit without start code; a frame without data is skipped. */
    public final byte[] data;
    /** Presentation time in milliseconds. */
    public final long pts;
    public final boolean fromFfmpeg;
    public final boolean isPacketMarked;

    public EncodedFrame(byte[] data, long pts, boolean fromFfmpeg, boolean isPacketMarked) {
        this.data = data;
        this.pts = pts;
        this.fromFfmpeg = fromFfmpeg;
        this.isPacketMarked = isPacketMarked;
    }
}
