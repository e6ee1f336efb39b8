/*
 * Shows a long toast, with the service as Context, asking the user to enable Mobile Data Usage on
 * the settings page.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

final class MobileDataToastRunnable implements Runnable {
    final DialerService service;

    MobileDataToastRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Toast.makeText(service, "Please enable Mobile Data Usage from settings page", Toast.LENGTH_LONG).show();
    }
}
