/*
 * Closes the SIP provider's connection on a thread of its own and does nothing when no provider
 * exists.
 */
package com.elvalio.itelmobiledialer.service;

final class CloseRequestThread extends Thread {
    final DialerService service;

    CloseRequestThread(DialerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (DialerService.sipProvider != null) {
            DialerService.sipProvider.closeConnection();
        }
    }
}
