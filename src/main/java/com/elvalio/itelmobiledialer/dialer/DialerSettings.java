package com.elvalio.itelmobiledialer.dialer;


import java.util.ArrayList;
import java.util.List;

/**
 * The WebRTC side of the current video call, shared between DialerService (which carries the
 * SDP and ICE candidates over SIP) and the AppRTC call screen (which owns the peer connection).
 * Candidates that arrive before the screen's client is ready wait in pendingIceCandidates.
 */
public final class DialerSettings {
    private static final DialerSettings INSTANCE = new DialerSettings();

    /** True once the call screen's peer connection can take remote candidates. */
    public static volatile boolean rtcClientReady;
    public static final List<String> pendingIceCandidates = new ArrayList<>();

    /** The local offer/answer, sent in the P2P INFO; and the remote one, from the switch. */
    public volatile String sdpInfo = "";
    public volatile String remoteSdp = "";

    private DialerSettings() {
    }

    public static DialerSettings getInstance() {
        return INSTANCE;
    }
}
