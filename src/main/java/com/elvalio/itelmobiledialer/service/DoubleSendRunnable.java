/*
 * Delivers one P2P info message twice through the shared SIP provider, passing the four strings
 * through unchanged and in the order given.
 */
package com.elvalio.itelmobiledialer.service;

/**
 * Sends the same request twice, 320 ms apart.
 */
final class DoubleSendRunnable implements Runnable {
    final DialerService dialer;
    final String first;
    final String second;
    final String third;
    final String fourth;

    DoubleSendRunnable(DialerService dialerService, String first, String second, String third, String fourth) {
        this.dialer = dialerService;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // The null check covers only the first send; the second send reads the static field again
        // after the pause.
        if (DialerService.sipProvider != null) {
            DialerService.sipProvider.sendP2PInfo(first, second, third, fourth);
            try {
                Thread.sleep(320L);
            } catch (InterruptedException e) {
                // An interrupt cuts the pause short and is printed, and the second send still
                // happens.
                e.printStackTrace();
            }
            DialerService.sipProvider.sendP2PInfo(first, second, third, fourth);
        }
    }
}
