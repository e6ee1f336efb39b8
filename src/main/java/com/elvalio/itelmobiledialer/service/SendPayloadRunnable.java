/*
 * Sends payload as a message for callId through the SIP provider, using the caller's enabled and
 * mode values, and does nothing when no provider exists. Each run wraps the payload string in a
 * new ByteArray.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

final class SendPayloadRunnable implements Runnable {
    final DialerService service;
    final String callId;
    final String payload;
    final boolean enabled;
    final int mode;
    final boolean flag;

    SendPayloadRunnable(DialerService service, String callId, String payload, boolean enabled, int mode, boolean flag) {
        this.service = service;
        this.callId = callId;
        this.payload = payload;
        this.enabled = enabled;
        this.mode = mode;
        // the passed flag is ignored, the message is always sent with false
        this.flag = false;
    }

    @Override
    public final void run() {
        // The provider is checked when run executes, not when the runnable is built.
        if (DialerService.sipProvider != null) {
            DialerService.sipProvider.sendMessage(callId, new ByteArray(payload), enabled, mode, flag);
        }
    }
}
