/*
 * Holds the state of one SIP call: buffers for its identity, headers, route, Via, branch and body,
 * counters and flags for its progress, and an RtpSession that owns the media side. The constructor
 * creates that RtpSession at once, and RtpSession binds a UDP socket as it is built, so every
 * CallSession holds a local port from the moment it exists. Most fields are public and are set and
 * read by the signalling code.
 */
package com.elvalio.itelmobiledialer.signalling.session;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public final class CallSession {
    /**
     * Static, so every session shares one value, computed once when the class loads as a random
     * number's remainder by 1000.
     */
    public static int idSuffix = NumberFormatter.randomNumber() % 1000;

    public ByteArray callId = new ByteArray(100);
    public ByteArray tag = new ByteArray(20);
    public ByteArray fromHeader = new ByteArray(50);
    public ByteArray toHeader = new ByteArray(75);
    /**
     * Stays null until set from outside. RtpSession.writeSdp checks it: when it is non-null, only
     * the single codec in selectedCodec is written, and offeredPayloadTypes is left unchanged.
     */
    public ByteArray authorization = null;
    public ByteArray contact = new ByteArray(50);
    public ByteArray route = new ByteArray(100);
    public ByteArray branch = new ByteArray(15);
    public ByteArray via = new ByteArray(50);
    public ByteArray body = new ByteArray(1000);

    public int cseq;
    public int retryCount = 0;
    public boolean finished = false;
    public boolean cancelled = false;
    /**
     * writeSdp offers the full codec list only when this is 1, videoEnabled is set and
     * authorization is null.
     */
    public int statusCode = 0;
    public boolean authenticated = false;

    public boolean registered;
    public int callType;

    public RtpSession rtp;
    public int sessionNumber;
    public int remotePort;
    public CallState state;
    public boolean ready;
    public ByteArray buffer = new ByteArray(100);
    /** The INVITE of an incoming call, kept to answer (or refuse) it later. */
    public ByteArray invite;
    /** A REFER of this call is waiting for its answer. */
    public boolean referPending;
    /** What the in-call runnables report about the media (0 or 1). */
    public final CallInfo callInfo = new CallInfo();

    public static final class CallInfo {
        public int status;
    }

    private SIPProvider provider;

    /**
     * Package-private; in the shown code only SessionRegistry.getOrCreate calls it. The call ID is
     * appended to a buffer that starts empty, so callId holds exactly the given string.
     */
    CallSession(SIPProvider provider, String callId) {
        this.provider = provider;
        rtp = new RtpSession(this.provider, this);
        finished = false;
        cancelled = false;
        sessionNumber = 0;
        remotePort = 0;
        state = CallState.INITIATING;
        this.callId.append(callId);
        buffer.reset();
        ready = false;
    }
}
