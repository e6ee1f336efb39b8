package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Runnable that sets the session status to 1 and passes data to the call
 */
final class RtpStateOneRunnable implements Runnable {
	// call ID
	final String callId;

	// data for creating ByteArray
	final String data;

	// DialerService
	final DialerService service;

	/**
	 * Constructor for this class.
	 * @param service The DialerService this runnable is associated with.
	 * @param callId The call ID of the call.
	 * @param data Data from which a ByteArray object is to be made.
	 */
	RtpStateOneRunnable(
			DialerService service, String callId, String data) {

		this.service = service;
		this.callId = callId;
		this.data = data;
	}

	@Override
	public final void run() {

		CallSession session = SessionRegistry.getInstance(DialerService.sipProvider).find
				(callId);
		// With no session for callId, the status is left as is and no data is sent.
		if (session != null) {
			// The status is set before sendCallData runs, so the session already reads 1 then.
			session.callInfo.status = 1;
			DialerService.sipProvider.sendCallData(callId, new
					ByteArray(data));
		}
	}
}
