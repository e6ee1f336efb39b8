/*
 * Unregisters from the SIP server while a call is initiating or ready. It calls stopRegistration
 * and sendRegistration(0), then either disconnects or publishes presence. It then updates the
 * registration image, status and an empty balance, waits 500 ms and updates the static flags.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * Runnable that pauses the SIP registration while the call state is
 * initiating or ready.
 */
final class PauseRegistrationRunnable implements Runnable {

	// DialerService
	final DialerService service;

	/**
	 * Constructor for this class.
	 * @param service DialerService
	 */
	PauseRegistrationRunnable(DialerService service) {
		this.service = service;
	}

	@Override
	public final void run() {

		// Locks only this instance, so overlapping runs of the same object are serialized.
		synchronized (this) {
			try {
				if (DialerService.sipProvider != null && (SIPProvider.callState == CallState.INITIATING
						|| SIPProvider.callState == CallState.READY)) {

					Log.i("DialerService", "Pausing registration...");

					DialerService.sipProvider.stopRegistration();
					DialerService.sipProvider.sendRegistration(0);
					// If isReady is already set, the provider disconnects; otherwise, with IM on,
					// presence is published as the session status when online, or else as offline.
					if (DialerService.isReady) {
						DialerService.sipProvider.disconnect();
					} else {
						if (SIPProvider.getConfig().IM) {
							if (DialerService.sipProvider.userSession
									.isOnline()) {
								DialerService.sipProvider.publishPresence(
										UserSession.getPresenceStatus(),
										UserSession.getPresenceNote());
							} else {
								DialerService.sipProvider.publishPresence(
										"offline",
										UserSession.getPresenceNote());
							}
						}
					}

					service.updateRegistrationImage(false);

					service.updateDisplayStatus(
							DialerService.getLocalizedString(
									3));
					service.updateBalance("",
							SIPProvider.BalanceSource.OTHERS);

					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}

					SIPProvider.registered = false;

					// A first run takes the presence branch and sets isReady; a later run
					// disconnects and also disables sending.
					if (DialerService.isReady) {
						SIPProvider.sendingEnabled = false;
					}

					if (!DialerService.isReady) {
						DialerService.isReady = true;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
