package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Collections;

/**
 * Puts all existing sessions on hold, then sends the payload for a new call and shows its calling
 * status.
 */
final class HoldCallRunnable implements Runnable {
    final DialerService dialer;
    final String callId;
    final String payload;

    HoldCallRunnable(DialerService dialerService, String callId, String payload) {
        this.dialer = dialerService;
        this.callId = callId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (DialerService.sipProvider == null) {
            return;
        }
        SessionRegistry sessionRegistry = SessionRegistry.getInstance();
        // put every existing call on hold before placing the new one
        for (String key : Collections.list(sessionRegistry.sessions.keys())) {
            // Keys are copied into a list first, so the loop walks a fixed set of keys.
            CallSession session = sessionRegistry.sessions.get(key);
            // the new call, when placeCall made its session first, is not one to hold
            if (key.equals(callId)) {
                continue;
            }
            session.rtp.sendHoldFlag = true;
            Log.i("CallManager", "sendHoldFlag for " + session.callId.toString() + " is " + session.rtp.sendHoldFlag);
            // the other side is told by a re-INVITE, once the call is connected
            if (session.state == CallState._200_OK) {
                DialerService.sipProvider.sendReInvite(session);
            }
        }
        // Sent only after every session has its hold flag set.
        DialerService.sipProvider.sendMessage(callId, new ByteArray(payload), false, 0, false);
        dialer.broadcastStringArray("display_status_callid",
                new String[]{callId, dialer.getString(R.string.calling)});
    }
}
