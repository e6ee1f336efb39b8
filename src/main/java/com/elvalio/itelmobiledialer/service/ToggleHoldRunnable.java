/*
 * Flips the hold flag of every registered call session in one pass, so held calls resume and
 * active ones go on hold. Sessions that have not reached 200 OK change only locally, through their
 * RTP flag.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.CallState;

import java.util.Collections;

final class ToggleHoldRunnable implements Runnable {
    final DialerService service;

    ToggleHoldRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (DialerService.sipProvider == null) {
            return;
        }
        SessionRegistry sessionRegistry = SessionRegistry.getInstance();
        for (String key : Collections.list(sessionRegistry.sessions.keys())) {
            CallSession session = sessionRegistry.sessions.get(key);
            // Each session is flipped on its own, so with one held and one active call both
            // change: held A and active B become active A and held B.
            if (session.rtp.sendHoldFlag) {
                session.rtp.sendHoldFlag = false;
            } else {
                session.rtp.sendHoldFlag = true;
            }
            Log.i("CallManager", "sendHoldFlag for " + session.callId.toString() + " is " + session.rtp.sendHoldFlag);
            // the other side is told by a re-INVITE, once the call is connected
            if (session.state == CallState._200_OK) {
                DialerService.sipProvider.sendReInvite(session);
            }
        }
    }
}
