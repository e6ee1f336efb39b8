/*
 * Builds a SIP INFO request that asks the switch for the current call-forwarding status and starts
 * retransmitting it through the provider. It takes the same steps as the add and disable threads:
 * stop the previous request's retransmission, reset the results map, set the state, build the
 * message, save the new Call-ID and start retransmission. Only the code *22*2# and the state value
 * CALL_FORWARDING_QUERY differ.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Logger;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.HashMap;

/**
 * Thread for querying callforwarding status from server
 */
final class CallForwardingQueryThread extends Thread {

	// access DialerService's data fields
	final DialerService service;

	/**
	 * Constructor for this class.
	 * @param service DialerService
	 */
	CallForwardingQueryThread(DialerService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		// The whole run is skipped while the static provider is null, and no state is touched in
		// that case.
		if (DialerService.sipProvider != null) {
			SIPProvider provider = DialerService.sipProvider;
			Logger.log("callForwarding", "sendCallForwardingQueryMessage");
			InCallRetransmissionThread retransmissionThread = provider.retransmissionThread;
			String previousCallId = provider.callForwardingCallId;
			InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
			retransmissionThread.stopRetransmission(previousCallId);
			provider.callForwardingResults = new HashMap<>();
			// The state is set before the request is built or sent, so it already reads query when
			// retransmission starts.
			provider.callForwardingState = SIPProvider.CALL_FORWARDING_QUERY;
			ByteArray message = new ByteArray(1400);
			message.append("INFO sip:");
			message.append("*").append("22").append("*2#");
			message.append("@");
			message.append(SIPProvider.getConfig().SWITCH_IP);
			message.append(":");
			message.append(SIPProvider.getConfig().SWITCH_PORT);
			message.append(" SIP/2.0\r\n");
			message.append("Via: SIP/2.0/UDP ");
			message.append(provider.localAddress);
			message.append(":");
			message.append(provider.localPort);
			message.append(";branch=");
			ByteArray branch = new ByteArray(50);
			branch.append("z9hG4bK21584".getBytes());
			SIPProvider.appendRandom(branch);
			message.append(branch);
			message.append("\r\n");
			message.append("From: ");
			message.append(provider.userName);
			message.append(" <sip:");
			message.append(provider.userName);
			message.append("@");
			SIPProvider.appendDomain(message);
			message.append(">;tag=");
			message.append("111");
			SIPProvider.appendRandom(message);
			message.append("\r\nTo: <sip:");
			message.append("*").append("22").append("*2#");
			message.append("@");
			SIPProvider.appendDomain(message);
			message.append(">\r\nCall-ID: ");
			ByteArray callId = new ByteArray(150);
			callId.append(("" + System.currentTimeMillis() + provider.userName).getBytes());
			SIPProvider.appendRandom(callId);
			message.append(callId);
			// The new Call-ID replaces the one stopped above and is the key passed to
			// startRetransmission.
			provider.callForwardingCallId = callId.toString();
			message.append("\r\nCSeq: ");
			// This CSeq counter is shared by all three call-forwarding threads, so it rises across
			// add, disable and query requests alike.
			message.append(provider.callForwardingCSeq++);
			message.append(" INFO\r\n");
			message.append("X-iTelIMEI: ").append(NumberFormatter.getImei(provider.context)).append("\r\n");
			message.append("Max-Forwards: 70").append("\r\n");
			// No body is sent; the empty line after Content-Length ends the headers.
			message.append("Content-Length: 0").append("\r\n\r\n");
			provider.retransmissionThread.startRetransmission(provider.callForwardingCallId,
					message, InCallRetransmissionThread.State.INFO);
		}
	}
}
