package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;

/**
 * Makes sure DialerService runs for a screen that talks to it through broadcasts (the operator-code
 * screen asks it to restart its SIP provider): a broadcast nobody receives would be lost.
 */
public class ServiceController {
    private final Context context;

    public ServiceController(Context context) {
        this.context = context;
    }

    /** Starting a running service only delivers another start command, so this is safe to repeat. */
    public void start() {
        context.startService(new Intent(context, DialerService.class));
    }
}
