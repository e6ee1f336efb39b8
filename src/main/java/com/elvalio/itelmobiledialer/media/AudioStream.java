package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The audio side of one call's media, on the call's own UDP socket: the microphone (AudioRecord)
 * is read in 20 ms frames, encoded with the G.711 law the SDP settled on (payload 8 A-law, 0
 * µ-law) and sent as RTP to the remote media address; RTP that arrives is decoded and played
 * (AudioTrack). DTMF digits go out as telephone-event packets (RFC 4733), so a switch that relays
 * the call hears them. G.711 is the only codec here: no G.729 or Opus codec runs on this host.
 */
public final class AudioStream {
    /** Muted for every call at once: the in-call screen's mute button sets it. */
    public static volatile boolean muted;

    private final SIPProvider sipProvider;
    private final RtpSession rtp;
    private volatile boolean running = true;
    private int sequence;
    private final int ssrc = (int) (System.nanoTime() & 0x7fffffff);
    private Thread sender;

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
            int seq;
            synchronized (this) {
                seq = sequence++;
            }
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

    /**
     * Starts the voice both ways once the remote media address is known; a later call (the answer
     * to a re-INVITE) finds it running and leaves it so. The threads end with the stream, or when
     * the session closes its socket.
     */
    public synchronized void start() {
        DatagramSocket socket = rtp.socket;
        InetSocketAddress remote = rtp.remoteAddress;
        if (!running || sender != null || socket == null || remote == null || remote.getPort() == 0) {
            return;
        }
        sender = new Thread(() -> capture(socket), "audio-send");
        Thread receiver = new Thread(() -> play(socket), "audio-receive");
        sender.setDaemon(true);
        receiver.setDaemon(true);
        sender.start();
        receiver.start();
    }

    /** Microphone to RTP, a 160-sample frame every 20 ms; nothing is sent while muted or on hold. */
    private void capture(DatagramSocket socket) {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1280));
        byte[] pcm = new byte[320];
        long start = System.currentTimeMillis();
        try {
            record.startRecording();
            for (int frame = 0; running; frame++) {
                int read = record.read(pcm, 0, pcm.length);
                if (read < 0) {
                    return;
                }
                InetSocketAddress remote = rtp.remoteAddress;
                // an address of 0.0.0.0 is the other side's hold
                if (!muted && !rtp.sendHoldFlag && read >= 2 && !remote.getAddress().isAnyLocalAddress()) {
                    int law = rtp.selectedCodec == 0 ? 0 : 8;
                    byte[] packet = new byte[12 + read / 2];
                    header(packet, law | (frame == 0 ? 0x80 : 0), frame * 160L);
                    for (int i = 0; i < read / 2; i++) {
                        short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                        packet[12 + i] = law == 0 ? linearToUlaw(sample) : linearToAlaw(sample);
                    }
                    socket.send(new DatagramPacket(packet, packet.length, remote));
                }
                // the device's read waits for the frame; a source that does not is paced here
                long wait = start + (frame + 1) * 20L - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (Exception e) {
            // the socket closed with the call, or the microphone is gone: the sending ends
        } finally {
            record.release();
        }
    }

    /** RTP to the speaker: G.711 packets (either law, as marked) are played, others passed by. */
    private void play(DatagramSocket socket) {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 1280), AudioTrack.MODE_STREAM);
        byte[] buf = new byte[2048];
        try {
            track.play();
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                int payload = buf[1] & 0x7f;
                int offset = 12 + 4 * (buf[0] & 0x0f);
                // keep-alives are not RTP (version 2), telephone events are not voice
                if ((buf[0] & 0xc0) != 0x80 || (payload != 0 && payload != 8) || p.getLength() <= offset) {
                    continue;
                }
                byte[] pcm = new byte[2 * (p.getLength() - offset)];
                for (int i = 0; i < pcm.length / 2; i++) {
                    int sample = payload == 0 ? ulawToLinear(buf[offset + i]) : alawToLinear(buf[offset + i]);
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                track.write(pcm, 0, pcm.length);
            }
        } catch (Exception e) {
            // the socket closed with the call
        } finally {
            track.release();
        }
    }

    /** The 12-byte RTP header: version 2, payload type (with the marker bit), sequence, time, source. */
    private synchronized void header(byte[] packet, int payloadType, long timestamp) {
        int seq = sequence++;
        packet[0] = (byte) 0x80;
        packet[1] = (byte) payloadType;
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }

    /** G.711 A-law of a 16-bit sample (ITU-T G.711, as the reference g711.c writes it). */
    static byte linearToAlaw(int pcm) {
        int mask = 0xD5;
        pcm >>= 3;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ mask);
    }

    static int alawToLinear(byte code) {
        int a = (code ^ 0x55) & 0xff;
        int seg = (a & 0x70) >> 4;
        int t = ((a & 0x0F) << 4) + (seg == 0 ? 8 : 0x108);
        if (seg > 1) {
            t <<= seg - 1;
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    /** G.711 µ-law of a 16-bit sample. */
    static byte linearToUlaw(int pcm) {
        int mask = 0xFF;
        pcm >>= 2;
        if (pcm < 0) {
            mask = 0x7F;
            pcm = -pcm;
        }
        pcm = Math.min(pcm, 8159) + (0x84 >> 2);
        int seg = 0;
        while (seg < 8 && pcm > (0x40 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask);
    }

    static int ulawToLinear(byte code) {
        int u = ~code & 0xff;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    public void stop() {
        running = false;
    }

    /** The socket belongs to the RTP session, which closes it; this only ends the stream. */
    public void release() {
        running = false;
    }
}
