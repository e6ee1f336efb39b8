package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;

/**
 * The video side of one call's media. The camera and the encoder belong to the device (and the
 * WebRTC path has its own); the RTP session only starts and ends it with the call.
 */
public final class VideoStream {
    private final SIPProvider sipProvider;
    private final RtpSession rtp;
    private volatile boolean running = true;

    public VideoStream(SIPProvider sipProvider, RtpSession rtp) {
        this.sipProvider = sipProvider;
        this.rtp = rtp;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public void release() {
        running = false;
    }
}
