package com.elvalio.itelmobiledialer.service;

/**
 * Runnable that sends the same request twice through the SIP provider.
 */
final class RepeatedBroadcastRunnable implements Runnable {

	// first value
	final String first;

	// second value
	final String second;

	// third value
	final String third;

	// numeric value
	final int count;

	// DialerService
	final DialerService service;

	/**
	 * Constructor for this class.
	 * @param service DialerService
	 * @param first First value
	 * @param second Second value
	 * @param third Third value
	 * @param count Numeric value
	 */
	RepeatedBroadcastRunnable(DialerService service,
			String first, String second, String third, int count) {

		this.service = service;
		this.first = first;
		this.second = second;
		this.third = third;
		this.count = count;
	}

	@Override
	public final void run() {
		if (DialerService.sipProvider != null) {
			// The same request is sent twice in a row with identical arguments; without a
			// provider, neither is sent.
			DialerService.sipProvider.sendCallSwitchUpdate(first, second, third, count);
			DialerService.sipProvider.sendCallSwitchUpdate(first, second, third, count);
		}
	}
}
