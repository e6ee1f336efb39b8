/*
 * Builds a MERGE request only when exactly two call sessions are registered and hands it to the
 * provider's retransmission thread in its MERGE state; with any other count it only logs a message
 * on the service handler. The request is addressed to one session and names the other in a
 * Merge-To header that carries that call's Call-ID and both of its tags. It also raises the shared
 * CallSession.idSuffix counter for the CSeq and overwrites the target session's branch tag.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Collections;

/**
 * Sends a SIP MERGE request joining the two current calls.
 */
final class MergeCallsRunnable implements Runnable {
    final DialerService service;

    MergeCallsRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (DialerService.sipProvider == null) {
            return;
        }
        SessionRegistry sessionRegistry = SessionRegistry.getInstance();
        // With 0, 1, or 3 or more sessions, the code skips to the log post below.
        if (sessionRegistry.sessions.size() == 2) {
            CallSession session = null;
            CallSession session2 = null;
            int index = 0;
            // Keys are taken in the map's enumeration order: the first key's session goes into
            // session2 and the second key's into session.
            for (String key : Collections.list(sessionRegistry.sessions.keys())) {
                if (index == 0) {
                    session2 = sessionRegistry.sessions.get(key);
                } else {
                    session = sessionRegistry.sessions.get(key);
                }
                index++;
            }
            // If the first-listed session is ready, the two are swapped, so that ready session
            // becomes the MERGE target and the other one becomes the Merge-To call; otherwise the
            // second-listed session is the target.
            if (session2 != null && session2.ready) {
                CallSession temp = session;
                session = session2;
                session2 = temp;
            }
            SIPProvider provider = DialerService.sipProvider;
            ByteArray payload = new ByteArray(2000);
            // The static counter is raised before it is used, so this CSeq is one more than the
            // last REFER or MERGE built for any session.
            CallSession.idSuffix++;
            payload.append("MERGE sip:").append(session.buffer).append('@');
            SIPProvider.appendDomain(payload);
            payload.append(" SIP/2.0\r\n");
            payload.append("Via: SIP/2.0/UDP ").append(provider.localAddress).append(':').append(provider.localPort).append(";branch=");
            // The target's tag buffer is replaced by a fixed prefix plus random text and then used
            // as the Via branch, so each MERGE carries a new branch.
            session.tag.copy("andrd-4bK4509".getBytes());
            SIPProvider.appendRandom(session.tag);
            payload.append(session.tag).append("\r\n");
            payload.append("From: ").append(provider.displayName).append(" <sip:").append(provider.userName).append('@')
                    .append(provider.localAddress).append(':').append(provider.localPort).append(">;tag=").append(session.fromHeader).append("\r\n");
            payload.append("To: <sip:").append(session.buffer).append('@');
            SIPProvider.appendDomain(payload);
            payload.append(">;tag=").append(session.toHeader).append("\r\n");
            payload.append("Merged-By: ").append("<sip:").append(provider.userName).append('@').append(provider.localAddress).append(':')
                    .append(provider.localPort).append(">").append("\r\n");
            payload.append("Call-ID: ").append(session.callId).append("\r\n");
            payload.append("CSeq: ").append(CallSession.idSuffix).append(" MERGE\r\n");
            payload.append("Max-Forwards: 70\r\n");
            payload.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
            payload.append("Contact: ").append(provider.displayName).append(" <sip:").append(provider.userName).append('@')
                    .append(provider.localAddress).append(':').append(provider.localPort).append(">\r\n");
            // The Replaces part identifies the second call by its Call-ID, with from-tag and
            // to-tag taken from session2's fromHeader and toHeader.
            payload.append("Merge-To: <sip:").append(session2.buffer).append('@');
            SIPProvider.appendDomain(payload);
            payload.append(";?Replaces=").append(session2.callId).append(";from-tag=").append(session2.fromHeader).append(";to-tag=").append(session2.toHeader)
                    .append(">\r\n");
            payload.append("Content-Length: 0\r\n\r\n");
            // The request is not sent here; it is queued on the retransmission thread under the
            // target session's Call-ID.
            provider.retransmissionThread.startRetransmission(session.callId.toString(), payload, InCallRetransmissionThread.State.MERGE);
            return;
        }
        // The log line runs on the service handler's thread, not on the thread that ran this
        // check.
        service.handler.post(new Runnable() {
            @Override
            public final void run() {
                AppLog.d("You can merge exactly 2 calls.");
            }
        });
    }
}
