/*
 * Queues fetchMyLocation on the service handler, then, on this thread, sends payload for callId
 * through the SIP provider with the caller's enabled value and mode 0.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

final class SendRequestThread extends Thread {
    final DialerService service;
    final String callId;
    final String payload;
    final boolean enabled;

    SendRequestThread(DialerService service, String callId, String payload, boolean enabled) {
        this.service = service;
        this.callId = callId;
        this.payload = payload;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Posting only queues the fetch, so the send below does not wait for it.
        service.handler.post(new Runnable() {
            @Override
            public final void run() {
                service.fetchMyLocation();
            }
        });
        if (DialerService.sipProvider != null) {
            DialerService.sipProvider.sendMessage(callId, new ByteArray(payload), enabled, 0, false);
        }
    }
}
