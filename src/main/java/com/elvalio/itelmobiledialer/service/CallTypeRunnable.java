/*
 * Hands a call-sync step on by direction: "incoming" goes to handleCallSyncrequest together with
 * the Intent, and any other type goes to mesagefragmentHelper as "outgoing"; both pass 101.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

final class CallTypeRunnable implements Runnable {
    final DialerService service;
    final String type;
    final String callId;
    final boolean flag;
    final Intent intent;

    CallTypeRunnable(DialerService service, String type, String callId, Intent intent) {
        this.service = service;
        this.type = type;
        this.callId = callId;
        // flag is always true, whatever the caller wants, and run never reads it.
        this.flag = true;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // type must not be null, because equals is called on it.
        if (type.equals("incoming")) {
            service.handleCallSyncrequest(callId, 101, intent);
        } else {
            service.mesagefragmentHelper(callId, "outgoing", 101);
        }
    }
}
