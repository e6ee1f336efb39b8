/*
 * Immutable holder of the ICE servers, the initiator flag and the session description for a
 * connection. It keeps the passed list reference as given.
 */
package com.elvalio.itelmobiledialer.apprtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Struct holding connection parameters.
 */
public final class ConnectionParams {
    public final List<IceCandidate> queuedCandidates;
    public final List<PeerConnection.IceServer> iceServers;
    public final SessionDescription sessionDescription;
    public final boolean initiator;

    public ConnectionParams(List<PeerConnection.IceServer> iceServers, boolean initiator,
                     SessionDescription sessionDescription) {
        this.iceServers = iceServers;
        this.initiator = initiator;
        this.sessionDescription = sessionDescription;
        // This constructor never supplies queued candidates, so readers of queuedCandidates must
        // allow for null.
        this.queuedCandidates = null;
    }
}
