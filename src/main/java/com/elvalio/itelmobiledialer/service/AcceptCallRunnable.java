/*
 * Answers an incoming call: when the SIP provider exists and the registry holds a session for
 * callId that has a stored invite, it replies 200 OK to that invite, marks the call connected and
 * tells the UI. It does nothing when the provider, session or invite is missing.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.util.CallState;

final class AcceptCallRunnable implements Runnable {
    final DialerService service;
    final String callId;

    AcceptCallRunnable(DialerService service, String callId) {
        this.service = service;
        this.callId = callId;
    }

    @Override
    public final void run() {
        try {
            if (DialerService.sipProvider != null) {
                SIPProvider provider = DialerService.sipProvider;
                String str = callId;
                // The registry is asked with contains before find, so find is reached only for a
                // call it knows.
                if (SessionRegistry.getInstance(provider).contains(str)) {
                    CallSession session = SessionRegistry.getInstance(provider).find(str);
                    if (session.invite != null) {
                        session.retryCount = 0;
                        provider.sendOk(session.invite);
                        // Both the static provider-wide state and this session's state are set,
                        // and NotifySessionRunnable reads SIPProvider.callState to decide whether
                        // to answer an invite again.
                        SIPProvider.callState = CallState._200_OK;
                        session.state = CallState._200_OK;
                        provider.onCallAccepted(str);
                        provider.service.setStatusMessage("");
                        provider.service.broadcastCallConnected(DialerService.CallConnectedFrom.ACCEPT, str);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from sending or broadcasting are printed and not rethrown, so the thread
            // running this carries on.
            e.printStackTrace();
        }
    }
}
