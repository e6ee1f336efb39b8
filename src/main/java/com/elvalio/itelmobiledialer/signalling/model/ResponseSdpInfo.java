package com.elvalio.itelmobiledialer.signalling.model;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * The SDP body of a call reply, handed from SIPProvider to DialerService.setInfo so the WebRTC
 * screen gets the remote description.
 */
public class ResponseSdpInfo {

    public ByteArray sdp;

    public ResponseSdpInfo(ByteArray sdp) {
        this.sdp = sdp;
    }
}
