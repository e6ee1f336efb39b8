package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards frames to the current target sink, if one is set.
 */
public final class ProxyVideoSink implements VideoSink {
    private VideoSink mTarget;

    /**
     * Shares the lock with setTarget, so once setTarget returns, later frames reach only the new
     * target.
     */
    @Override
    synchronized public void onFrame(VideoFrame frame) {
        // Frames that arrive with no target are dropped.
        if (mTarget == null) {
            return;
        }
        mTarget.onFrame(frame);
    }

    public synchronized void setTarget(VideoSink target) {
        this.mTarget = target;
    }
}
