package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Runnable that registers the sip client again when it is not registered
 */
final class RegistrationTimerRunnable implements Runnable {

	// owner instance
	final DialerService service;

	/**
	 * Constructor method for this class
	 * @param service DialerService
	 */
	RegistrationTimerRunnable(DialerService service) {
		this.service = service;
	}

	@Override
	public final void run() {

		// Registration is sent only while unregistered, so repeated timer runs do nothing once
		// registered.
		if (!SIPProvider.registered && DialerService.sipProvider != null) {
			DialerService.sipProvider.sendRegistration(60);
		}
	}
}
