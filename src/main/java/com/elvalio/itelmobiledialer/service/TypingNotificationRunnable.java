/*
 * Sends a single SIP UPDATE that reports typing status from fromNumber to toNumber, throttled by a
 * timestamp kept on the provider. Each run builds a Call-ID, checks the 900 ms window against
 * lastTypingTime, advances the shared typingCSeq, assembles the headers and sends the packet once
 * to the server address when sending is enabled.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

/**
 * Runnable that sends a typing notification to the IM peer.
 */
final class TypingNotificationRunnable implements Runnable {

	// associated number
	final String fromNumber;

	// number to who message is sent
	final String toNumber;

	// is group
	final boolean isGroup;

	// access DialerService's data fields 
	final DialerService service;

	/**
	 * Constructor for this class.
	 * @param service DialerService
	 * @param fromNumber Associated number
	 * @param toNumber Destination number
	 * @param isGroup Is group
	 */
	TypingNotificationRunnable(DialerService service,
			String fromNumber, String toNumber,
			boolean isGroup) {

		this.service = service;
		this.fromNumber = fromNumber;
		this.toNumber = toNumber;
		this.isGroup = isGroup;
	}

	@Override
	public final void run() {

		if (DialerService.sipProvider != null) {
			SIPProvider provider = DialerService.sipProvider;
			// The Call-ID is toNumber, then the time in milliseconds, then a random token, for
			// example 5551234, 1000 and the token; it is built even when the throttle drops the
			// request.
			String callId = toNumber + System.currentTimeMillis()
					+ NumberFormatter.randomToken();
			long currentTimeMillis = System.currentTimeMillis();

			// at most one typing notification every 900 ms
			if (currentTimeMillis - provider.lastTypingTime >= 900L) {
				// With runs at 1000 ms and 1500 ms, the second is dropped since 500 < 900, while a
				// run at 1900 ms passes. Time and CSeq are updated before the sending check, so a
				// run while sending is off still uses up the window.
				provider.lastTypingTime = currentTimeMillis;
				provider.typingCSeq++;
				ByteArray message = new ByteArray(1500);
				message.append("UPDATE sip:").append(toNumber).append("@");
				SIPProvider.appendDomain(message);
				message.append(" SIP/2.0\r\n");
				message.append("Via: SIP/2.0/UDP ").append(provider.localAddress)
						.append(':').append(provider.localPort)
						.append(";rport;branch=").append("andrd-d4bKWMS21584");
				SIPProvider.appendRandom(message);
				message.append("\r\n");
				message.append("From: ").append("<sip:").append(fromNumber)
						.append("@");
				SIPProvider.appendDomain(message);
				message.append(">;tag=111");
				SIPProvider.appendRandom(message);
				message.append("\r\n");
				message.append("To: <sip:").append(toNumber);
				message.append("@");
				SIPProvider.appendDomain(message);
				message.append(">\r\n");
				message.append("Call-ID: ").append(callId).append("\r\n");
				message.append("CSeq: ").append(provider.typingCSeq)
						.append(" UPDATE\r\n");
				message.append("Timestamp: ");
				message.append(currentTimeMillis);
				message.append("\r\n");
				message.append("Contact: ").append("<sip:").append(fromNumber)
						.append("@").append(provider.localAddress).append(':')
						.append(provider.localPort).append(">;expires=")
						.append(60).append("\r\n");
				message.append("X-iTelIMEI: ")
						.append(NumberFormatter.getImei(provider.context))
						.append("\r\n");
				message.append("Max-Forwards: 70\r\n");
				message.append("Event: IM\r\n");
				message.append("X-Status: typing\r\n");
				// For a group, toNumber is also sent as the group id.
				if (isGroup) {
					message.append("X-GroupID: ").append(toNumber)
							.append("\r\n");
				}
				message.append("Content-Length: 0\r\n");
				message.append("\r\n");
				// Sent once with no retransmission; when sending is disabled the message is
				// dropped.
				if (SIPProvider.sendingEnabled) {
					provider.sendPacket(provider.serverAddress, message);
				}
			}
		}
	}

}
