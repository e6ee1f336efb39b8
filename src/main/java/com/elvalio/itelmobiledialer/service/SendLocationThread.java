/*
 * On its own thread, posts fetchMyLocation to the service handler and then sends payload for
 * callId through the SIP provider, with enabled false and mode 1. The location fetch is only
 * queued, so the message may go out before the fetch runs.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

final class SendLocationThread extends Thread {
    final DialerService service;
    final String callId;
    final String payload;
    final boolean enabled;

    SendLocationThread(DialerService service, String callId, String payload) {
        this.service = service;
        this.callId = callId;
        this.payload = payload;
        this.enabled = false;
    }

    @Override
    public final void run() {
        service.handler.post(new Runnable() {
            @Override
            public final void run() {
                service.fetchMyLocation();
            }
        });
        if (DialerService.sipProvider != null) {
            DialerService.sipProvider.sendMessage(callId, new ByteArray(payload), enabled, 1, false);
        }
    }
}
