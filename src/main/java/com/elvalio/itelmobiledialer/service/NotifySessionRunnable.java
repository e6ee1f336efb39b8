/*
 * Answers a call's stored invite again through the SIP provider, but only while no call is
 * connected. It does nothing when the provider, the registry or the session is missing.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.CallState;

final class NotifySessionRunnable implements Runnable {
    final DialerService service;
    final String callId;

    NotifySessionRunnable(DialerService service, String callId) {
        this.service = service;
        this.callId = callId;
    }

    @Override
    public final void run() {
        if (DialerService.sipProvider != null) {
            SessionRegistry sessionRegistry = SessionRegistry.getInstance();
            // This getInstance takes no provider argument, and its result is checked for null
            // before find is called.
            if (sessionRegistry == null) {
                return;
            }
            CallSession session = sessionRegistry.find(callId);
            // answer only calls that still have a stored invite and are not connected yet
            if (session != null && session.invite != null && !session.invite.isEmpty()
                    && SIPProvider.callState != CallState._200_OK) {
                // SIPProvider.callState is one static value, so once AcceptCallRunnable sets it to
                // 200 OK, no session gets this reply until other code changes it.
                DialerService.sipProvider.replyToInvite(callId, session.invite);
            }
        }
    }
}
