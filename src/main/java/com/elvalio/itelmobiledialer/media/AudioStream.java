package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * The audio side of one call's media. Capture and playback belong to the device; what the
 * signalling needs from it is the mute flag and the DTMF digits, which go out as RTP
 * telephone-event packets (RFC 4733) on the call's own UDP socket, so a switch that relays the
 * call hears them.
 */
public final class AudioStream {
    /** Muted for every call at once: the in-call screen's mute button sets it. */
    public static volatile boolean muted;

    private final SIPProvider sipProvider;
    private final RtpSession rtp;
    private volatile boolean running = true;
    private int sequence;
    private final int ssrc = (int) (System.nanoTime() & 0x7fffffff);

    public AudioStream(SIPProvider sipProvider, RtpSession rtp) {
        this.sipProvider = sipProvider;
        this.rtp = rtp;
    }

    /**
     * Sends one key (0-9, 10 = '*', 11 = '#') as three telephone-event packets, the last with the
     * end bit, to the call's remote media address. Nothing is sent once the stream is stopped or
     * before the remote address is known.
     */
    public void sendDtmf(int event) {
        InetSocketAddress remote = rtp.remoteAddress;
        if (!running || rtp.socket == null || remote == null || remote.getPort() == 0) {
            return;
        }
        long timestamp = System.currentTimeMillis() * 8;
        for (int i = 0; i < 3; i++) {
            boolean end = i == 2;
            byte[] packet = new byte[16];
            packet[0] = (byte) 0x80;
            packet[1] = (byte) ((i == 0 ? 0x80 : 0) | (rtp.telephoneEventPayload & 0x7f));
            int seq = sequence++;
            packet[2] = (byte) (seq >> 8);
            packet[3] = (byte) seq;
            packet[4] = (byte) (timestamp >> 24);
            packet[5] = (byte) (timestamp >> 16);
            packet[6] = (byte) (timestamp >> 8);
            packet[7] = (byte) timestamp;
            packet[8] = (byte) (ssrc >> 24);
            packet[9] = (byte) (ssrc >> 16);
            packet[10] = (byte) (ssrc >> 8);
            packet[11] = (byte) ssrc;
            packet[12] = (byte) event;
            packet[13] = (byte) ((end ? 0x80 : 0) | 10);
            int duration = 160 * (i + 1);
            packet[14] = (byte) (duration >> 8);
            packet[15] = (byte) duration;
            try {
                rtp.socket.send(new DatagramPacket(packet, packet.length, remote));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public void stop() {
        running = false;
    }

    /** The socket belongs to the RTP session, which closes it; this only ends the stream. */
    public void release() {
        running = false;
    }
}
