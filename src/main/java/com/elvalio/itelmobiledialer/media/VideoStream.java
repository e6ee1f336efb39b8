package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.stream.packetizer.H264Packetizer;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The video side of one call's media. The camera and the encoder belong to the device (and the
 * WebRTC path has its own); the RTP session only starts and ends it with the call. Encoded frames
 * handed to {@link #send} go out as H.264 RTP through a packetizer that starts with the first one.
 */
public final class VideoStream {
    private final SIPProvider sipProvider;
    private final RtpSession rtp;
    private volatile boolean running = true;
    private final BlockingQueue<EncodedFrame> frames = new LinkedBlockingQueue<>();
    private H264Packetizer packetizer;

    public VideoStream(SIPProvider sipProvider, RtpSession rtp) {
        this.sipProvider = sipProvider;
        this.rtp = rtp;
    }

    public boolean isRunning() {
        return running;
    }

    /** Queues one encoded frame for sending; the first one starts the packetizer. */
    public synchronized void send(EncodedFrame frame) throws SocketException {
        if (!running) {
            return;
        }
        if (packetizer == null) {
            packetizer = new H264Packetizer(frames);
            packetizer.start();
        }
        frames.add(frame);
    }

    public synchronized void stop() {
        running = false;
        if (packetizer != null) {
            packetizer.stop();
            // the packetizer looks at its flag after each frame: an empty one lets its loop end
            frames.add(new EncodedFrame(null, 0, false, false));
            packetizer = null;
        }
    }

    public void release() {
        running = false;
    }
}
