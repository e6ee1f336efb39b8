package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

/**
 * Runnable that sends a wake-up request to the IM client
 */
final class WakeUpRunnable
        implements Runnable {

	// destination number
	final String target;

	// additional number to whom message is sent in case of group
	final String[] toNumbers;

	// is group
	final boolean isGroup;

	// access DialerService's data fields
	final DialerService service;

	/**
	 * Constructor for this class.
	 * @param service DialerService
	 * @param target Destination number
	 * @param toNumbers Additional number to whom message is sent in case of
	 *                  group
	 * @param isGroup Is group
	 */
	WakeUpRunnable(DialerService service,
			String target, String[] toNumbers, boolean isGroup) {

		this.service = service;
		this.target = target;
		this.toNumbers = toNumbers;
		this.isGroup = isGroup;
	}

	@Override
	public final void run() {

		if (DialerService.sipProvider != null) {

			SIPProvider provider = DialerService.sipProvider;
			long currentTimeMillis = System.currentTimeMillis();
			// wakeUpCSeq advances on every run: there is no throttle, and it advances even when
			// sending is disabled.
			provider.wakeUpCSeq++;
			ByteArray message = new ByteArray(1500);
			message.append("UPDATE sip:").append(target).append("@");
			SIPProvider.appendDomain(message);
			message.append(" SIP/2.0\r\n");
			message.append("Via: SIP/2.0/UDP ").append(provider.localAddress)
					.append(':').append(provider.localPort)
					.append(";rport;branch=").append("andrd-4bKWMS21584");
			SIPProvider.appendRandom(message);
			message.append("\r\n");
			// The sender is always the provider's own user name, not a caller-supplied number.
			message.append("From: ").append("<sip:")
					.append(provider.userName.toString()).append("@");
			SIPProvider.appendDomain(message);
			message.append(">;tag=111");
			SIPProvider.appendRandom(message);
			message.append("\r\n");
			message.append("To: <sip:").append(target);
			message.append("@");
			SIPProvider.appendDomain(message);
			message.append(">\r\n");
			// Time, target and a random token give each wake-up its own Call-ID.
			message.append("Call-ID: ").append(System.currentTimeMillis()
					+ target + NumberFormatter.randomToken()).append("\r\n");
			message.append("CSeq: ").append(provider.wakeUpCSeq)
					.append(" UPDATE\r\n");
			message.append("Timestamp: ");
			message.append(currentTimeMillis);
			message.append("\r\n");
			message.append("Contact: ").append("<sip:")
					.append(provider.userName.toString()).append("@")
					.append(provider.localAddress).append(':')
					.append(provider.localPort).append(">;expires=")
					.append(60).append("\r\n");
			message.append("Max-Forwards: 70\r\n");
			message.append("Event: WakeUp\r\n");
			// For a group, target is both the Request-URI user and the group id.
			if (isGroup) {
				message.append("X-GroupID: ").append(target).append("\r\n");
			}
			// A null or empty array omits the header, so the length decrement below never runs on
			// an empty list.
			if (toNumbers != null && toNumbers.length > 0) {
				ByteArray additionalList = new ByteArray(500);
				for (String toNumber : toNumbers) {
					additionalList.append(toNumber).append(";");
				}
				// drop the trailing separator
				additionalList.length--;
				// For example, {"a", "b"} gives "a;b".
				message.append("X-iTelSwitchPlusAdditionalToList: ")
						.append(additionalList).append("\r\n");
			}
			message.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
			message.append("Content-Length: 0\r\n");
			message.append("\r\n");
			if (SIPProvider.sendingEnabled) {
				provider.sendPacket(provider.serverAddress, message);
			}
		}
	}

}
