/*
 * Builds a SIP INFO request that is not tied to any call session, addressed to the user's own
 * account at the configured switch IP and port, with a text/plain body made of
 * iTelSwitchPlus:DialedNumber: followed by the number. It is sent once over the provider's socket
 * to serverAddress. The branch, the From tag and the Call-ID each get new random text from
 * SIPProvider.appendRandom, and the CSeq is taken from the provider's cseq counter, which this
 * request advances.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends a SIP INFO message carrying the dialed number for the current call.
 */
final class SendInfoRunnable implements Runnable {

    private final DialerService service;
    private final String dialedNumber;

    SendInfoRunnable(DialerService service, String dialedNumber) {
        this.service = service;
        this.dialedNumber = dialedNumber;
    }

    @Override
    public final void run() {
        // There is no null check here, so this must run only while DialerService.sipProvider is
        // set.
        SIPProvider provider = DialerService.sipProvider;
        // Buffer sizes are the number's length plus fixed headroom: 100 bytes for the body and
        // 1400 for the whole request.
        ByteArray content = new ByteArray(dialedNumber.length() + 100);
        ByteArray registerSDP = new ByteArray(dialedNumber.length() + 1400);
        registerSDP.append("INFO sip:");
        registerSDP.append(provider.userName);
        registerSDP.append("@");
        registerSDP.append(SIPProvider.getConfig().SWITCH_IP);
        registerSDP.append(":");
        registerSDP.append(SIPProvider.getConfig().SWITCH_PORT);
        registerSDP.append(" SIP/2.0\r\n");
        registerSDP.append("Via: SIP/2.0/UDP ");
        registerSDP.append(provider.localAddress);
        registerSDP.append(":");
        registerSDP.append(provider.localPort);
        registerSDP.append(";rport;branch=andrd-G4bKPj");
        SIPProvider.appendRandom(registerSDP);
        registerSDP.append("\r\n");
        registerSDP.append("Max-Forwards: 70\r\n");
        registerSDP.append("From: ");
        registerSDP.append("<sip:");
        registerSDP.append(provider.userName);
        registerSDP.append("@");
        SIPProvider.appendDomain(registerSDP);
        registerSDP.append(">;tag=");
        registerSDP.append("111");
        SIPProvider.appendRandom(registerSDP);
        registerSDP.append("\r\nTo: <sip:");
        registerSDP.append(provider.userName);
        registerSDP.append("@");
        SIPProvider.appendDomain(registerSDP);
        registerSDP.append(">\r\nCall-ID: ");
        registerSDP.append(provider.callIdPrefix);
        SIPProvider.appendRandom(registerSDP);
        registerSDP.append("@");
        registerSDP.append(provider.localAddress);
        registerSDP.append("\r\nCSeq: ");
        // cseq is increased after it is read, so this request uses the current value and the next
        // request gets one more.
        registerSDP.append(provider.cseq++);
        registerSDP.append(" INFO\r\n");
        registerSDP.append("Content-Type: text/plain\r\n");
        registerSDP.append("Content-Length:");
        // The body is built before its length is written, so the number 12345 gives a 34-byte body
        // and Content-Length:34.
        content.append("iTelSwitchPlus:DialedNumber: ");
        content.append(dialedNumber);
        registerSDP.append(content.length);
        registerSDP.append("\r\n\r\n");
        registerSDP.append(content);
        registerSDP.append("\r\n");
        // The request goes out through sendPacket, not through the retransmission thread used by
        // the REFER and MERGE runnables.
        provider.sendPacket(provider.socket, registerSDP, provider.serverAddress);
    }
}
