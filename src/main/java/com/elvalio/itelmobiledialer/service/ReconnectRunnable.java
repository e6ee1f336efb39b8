/*
 * run returns at once after starting a new thread that sends a registration with the argument 60,
 * so the network call never blocks whatever thread runs this.
 */
package com.elvalio.itelmobiledialer.service;

/**
 * Re-registers with the SIP provider on a background thread.
 */
public final class ReconnectRunnable implements Runnable {
    final DialerService service;

    public ReconnectRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The provider is checked when the new thread runs, not when it is started.
                if (DialerService.sipProvider != null) {
                    DialerService.sipProvider.sendRegistration(60);
                }
            }
        }).start();
    }
}
