/*
 * Pairs a required peer connection with a log state. The state starts INACTIVE and callers can
 * change it, and the constructor throws NullPointerException on null.
 */
package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.PeerConnection;

/**
* Peer connection event log.
*/
public final class RtcEventLog {
    public enum RtcEventLogState { INACTIVE, STARTED, STOPPED }
    public final PeerConnection peerConnection;
    public RtcEventLogState state = RtcEventLogState.INACTIVE;

    public RtcEventLog(PeerConnection peerConnection) {
        if (peerConnection == null) {
            throw new NullPointerException("The peer connection is null.");
        }
        this.peerConnection = peerConnection;
    }

}
