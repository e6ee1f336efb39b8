/*
 * Builds and parses the UDP messages of a two-stage phone or e-mail verification exchange with the
 * signalling server, and reports the outcomes as local broadcasts. Each request is a byte array
 * with a four-byte header (message type, total length) followed by type-length-value attributes,
 * sent through the SIPProvider to its server address. handleResponse reads each reply into the
 * shared VerificationState: a nonce with no status triggers a digest-signed request, while a
 * status of 0 or 1 stops the StatusPoller and broadcasts the result once. StatusPoller resends
 * while the state's status stays -1, and broadcasts a network problem when it gives up.
 */
package com.elvalio.itelmobiledialer.processor.verification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CryptoUtil;

import java.net.DatagramPacket;

public final class ContactResponseHandler {

	/**
	 * Shared with StatusPoller: handleResponse writes status and nonce here, and the poller reads
	 * status, stage, nonce, contact and code to decide what to resend.
	 */
	VerificationState state;
	SIPProvider provider;
	/**
	 * Thread running the poller; handleResponse interrupts it so the poller's two-second sleep
	 * ends and its loop stops.
	 */
	private Thread thread;
	/**
	 * Must be a DialerService, since it is cast to one before each broadcast.
	 */
	Context context;
	private StatusPoller poller;

	/**
	 * Builds the first-stage message (type 45) into request and returns its total length, header
	 * included. Attributes follow in this order: username (1), nonce (5), digest (2), then the
	 * contact as phone (0x27) or e-mail (0x26). Each length is written as a high byte of 0 and a
	 * low byte cast from the array length, and request must be large enough for all attributes;
	 * callers pass 1000 bytes.
	 */
	private static int buildRequest(byte [] request, String nonce, String phone, int requestType) {
		// Bytes 0-1: message type, bytes 2-3: total length, then type-length-value attributes
		request[0] = 0;
		request[1] = (byte)45;
		request[4] = 0x00;	 				 		// Attribute type: username
		request[5] = 0x01;
		byte[] username = DialerService.getUsername().getBytes();
		request[6] = 0x00;							// Attribute length
		request[7] = (byte)(username.length);
		for (int i=0; i<username.length; i++) {		// Attribute value
			request[(i+8)] = username[i];
		}
		// Example: a 5-byte username fills bytes 8-12, so count is 13, the nonce attribute header
		// takes bytes 13-16 and its value starts at 17.
		int count = 8 + username.length;
		request[count++] = 0x00;					// Attribute type: nonce
		request[count++] = 0x05;

		byte[] reqnonce = nonce.getBytes();
		request[count++] = 0;	// Attribute length
		request[count++] = (byte)(reqnonce.length);


		for (int i=0; i<reqnonce.length; i++) {
			request[(i+count)] = reqnonce[i];
		}
		count = count + reqnonce.length;

		request[count++] = 0x00;					// Attribute type: digest
		request[count++] = 0x02;

		ByteArray md = new ByteArray(100);
		ByteArray nonceByte = new ByteArray(100);
		// The digest input is nonce, username and password appended in that order, so the server
		// must hash the same concatenation to check it.
		nonceByte.append(nonce).append(DialerService.getUsername()).append(DialerService.getPassword());
		CryptoUtil.digest(md, nonceByte);

		byte[] MyPass = md.getBytes();

		request[count++] = 0;	// Attribute length
		request[count++] = (byte) MyPass.length;
		for (int i = 0; i < MyPass.length; i++) {
			request[(i + count)] = MyPass[i];
		}
		count = count + MyPass.length;

		// Attribute type for the phone number (0) or the e-mail address
		if(requestType == 0)
		{
			request[count++] = 0x00;
			request[count++] = 0x27;
		}
		else
		{
			request[count++] = 0x00;
			request[count++] = 0x26;
		}
		byte[] reqphone = phone.getBytes();
		request[count++] = 0;  		// Attribute length
		request[count++] = (byte)(reqphone.length);

		for (int i=0; i<reqphone.length; i++) {
			request[(i+count)] = reqphone[i];
		}
		count = count + reqphone.length;


		// Set the length of the whole packet
		request[2] = (byte)( (count >> 8) & 0xFF );
		// count already includes the four header bytes, since it started at offset 8; for example,
		// a count of 300 is written as 0x01 then 0x2C.
		request[3] = (byte)( count & 0xFF );


		int realsize = count;
		return realsize;
	}

	/**
	 * Second-stage message (type 47): same layout as the first-stage builder, plus a code
	 * attribute after the contact, typed 0x29 for a phone or 0x28 for an e-mail. Public so
	 * StatusPoller can rebuild it from the stored state when it resends.
	 */
	public static int buildRequest(byte [] request, String nonce, String phone, String code, int requestType) {
		// Bytes 0-1: message type, bytes 2-3: total length, then type-length-value attributes
		request[0] = 0;
		request[1] = (byte)47;
		request[4] = 0x00;	 				 		// Attribute type: username
		request[5] = 0x01;
		byte[] username = DialerService.getUsername().getBytes();
		request[6] = 0x00;							// Attribute length
		request[7] = (byte)(username.length);
		for (int i=0; i<username.length; i++) {		// Attribute value
			request[(i+8)] = username[i];
		}
		int count = 8 + username.length;
		request[count++] = 0x00;					// Attribute type: nonce
		request[count++] = 0x05;

		byte[] reqnonce = nonce.getBytes();
		request[count++] = 0;	// Attribute length
		request[count++] = (byte)(reqnonce.length);


		for (int i=0; i<reqnonce.length; i++) {
			request[(i+count)] = reqnonce[i];
		}
		count = count + reqnonce.length;

		request[count++] = 0x00;					// Attribute type: digest
		request[count++] = 0x02;

		ByteArray md = new ByteArray(100);
		ByteArray nonceByte = new ByteArray(100);
		nonceByte.append(nonce).append(DialerService.getUsername()).append(DialerService.getPassword());
		CryptoUtil.digest(md, nonceByte);

		byte[] MyPass = md.getBytes();

		request[count++] = 0;	// Attribute length
		request[count++] = (byte) MyPass.length;
		for (int i = 0; i < MyPass.length; i++) {
			request[(i + count)] = MyPass[i];
		}
		count = count + MyPass.length;

		// Attribute type for the phone number (0) or the e-mail address
		if(requestType == 0)
		{
			request[count++] = 0x00;
			request[count++] = 0x27;
		}
		else
		{
			request[count++] = 0x00;
			request[count++] = 0x26;
		}
		byte[] reqphone = phone.getBytes();
		request[count++] = 0;  		// Attribute length
		request[count++] = (byte)(reqphone.length);

		for (int i=0; i<reqphone.length; i++) {
			request[(i+count)] = reqphone[i];
		}
		count = count + reqphone.length;

		// Attribute type for the code of a phone number (0) or an e-mail address
		if(requestType == 0)
		{
			request[count++] = 0x00;
			request[count++] = 0x29;
		}
		else
		{
			request[count++] = 0x00;
			request[count++] = 0x28;
		}
		// code must not be null, as getBytes is called on it; the poller passes state.code, so
		// that field must be set before stage-2 polling.
		byte[] reqcode = code.getBytes();
		request[count++] = 0;  		// Attribute length
		request[count++] = (byte)(reqcode.length);

		for (int i=0; i<reqcode.length; i++) {
			request[(i+count)] = reqcode[i];
		}
		count = count + reqcode.length;


		// Set the length of the whole packet
		request[2] = (byte)( (count >> 8) & 0xFF );
		request[3] = (byte)( count & 0xFF );


		int realsize = count;
		return realsize;
	}

	/**
	 * Parses one reply and updates the shared state. Packets shorter than the four-byte header are
	 * ignored.
	 */
	public final void handleResponse(byte data[]) {
		VerificationState verificationState = state;
		if (data == null || data.length < 4) {
			return;
		}
		// The declared length in bytes 2-3 is clamped to the received size, so a header claiming
		// more than arrived cannot push reads past the array.
		int i = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		if (i > data.length) {
			i = data.length;
		}
		int j = 4;
		String nounceStr = null;
		int status = -1;

		// Each pass reads a 2-byte type and a 2-byte length; an attribute whose value would run
		// past the declared end stops parsing, keeping whatever was found so far.
		while (j + 4 <= i)
		{
			int k = ((0xFF & data[j++]) << 8) | (data[j++] & 0xFF);
			int l = ((0xFF & data[j++]) << 8) | (data[j++] & 0xFF);
			if (l > i - j) {
				break;
			}
			// Type 5 is the nonce; it is stored in the shared state so the stage-2 resend in
			// StatusPoller can reuse it.
			if ((k == 5) && (l > 0))
			{
				ByteArray nounce = new ByteArray(data, j, l);
				j += l;
				Log.v("SignupManager", "PASSWORD_NONCE: " + nounce.toString());
				nounceStr = nounce.toString();
				state.nonce = nounceStr;
			}
			else{
				// Type 3 carries a two-byte status and only those two bytes are consumed; unknown
				// types and empty values are skipped by their length.
				if ((k == 3) && (l > 0) && (i - j >= 2))
				{
					status = ((0xFF & data[j++]) << 8) | (data[j++] & 0xFF);
					verificationState.status = status;
					Log.v("SignupManager", "Verification STATUS: " + String.valueOf(status));
				}
				else
				{
					j += l;
				}
			}
		}

		// A nonce without a status is a challenge, answered with the first-stage request signed
		// with that nonce. If both a nonce and a status arrive, none of the branches runs.
		if (nounceStr != null && status == -1) {
			byte data1[] = new byte[1000];

			int j1 = buildRequest(data1, nounceStr, state.contact, state.requestType);
			DatagramPacket datagrampacket1 = new DatagramPacket(data1, j1);
			datagrampacket1.setSocketAddress(provider.serverAddress);
			provider.sendPacket(datagrampacket1);
		}
		else
		{
			// Status 1 stops the poller through its received flag and an interrupt, then
			// broadcasts once per state; responseReceived keeps duplicate replies from
			// broadcasting again.
			if (nounceStr == null && status == 1)
			{
				if (this.poller != null) this.poller.received = true;
				if (this.thread != null) this.thread.interrupt();
				if (!state.responseReceived)
				{
					Intent verificationIntent;
					if (state.stage == 1) {
						verificationIntent = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");
						if(state.requestType == 0)
							 verificationIntent.putExtra("PHONE_TO_VERIFY", state.contact);
						else {
							verificationIntent.putExtra("EMAIL_TO_VERIFY", state.contact);
						}
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS", state.status);
						// Only the stage-1 success broadcast carries the nonce, which the stage-2
						// request needs.
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE", state.nonce);
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
						LocalBroadcastManager.getInstance(((DialerService) this.context).getApplicationContext()).sendBroadcast(verificationIntent);
					}else if (state.stage == 2) {
						verificationIntent = new Intent("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");
						if(state.requestType == 0)
							verificationIntent.putExtra("PHONE_TO_VERIFY", state.contact);
						else{
							verificationIntent.putExtra("EMAIL_TO_VERIFY", state.contact);
						}
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS", state.status);
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
						LocalBroadcastManager.getInstance(((DialerService) this.context).getApplicationContext()).sendBroadcast(verificationIntent);
					}
				}
				state.responseReceived = true;
			}else if (nounceStr == null && status == 0){
				if (this.poller != null) this.poller.received = true;
				if (this.thread != null) this.thread.interrupt();
				if (!state.responseReceived)
				{
					Intent verificationIntent;
					if (state.stage == 1) {
						verificationIntent = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");
						if(state.requestType == 0)
							verificationIntent.putExtra("PHONE_TO_VERIFY", state.contact);
						else{
							verificationIntent.putExtra("EMAIL_TO_VERIFY", state.contact);
						}
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS", state.status);
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
						LocalBroadcastManager.getInstance(((DialerService) this.context).getApplicationContext()).sendBroadcast(verificationIntent);
					}else if (state.stage == 2) {
						verificationIntent = new Intent("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");
						if(state.requestType == 0)
							verificationIntent.putExtra("PHONE_TO_VERIFY", state.contact);
						else{
							verificationIntent.putExtra("EMAIL_TO_VERIFY", state.contact);
						}
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS", state.status);
						verificationIntent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
						LocalBroadcastManager.getInstance(((DialerService) this.context).getApplicationContext()).sendBroadcast(verificationIntent);
					}
				}
				state.responseReceived = true;
			}
		}
	}

	/**
	 * Retries a missing status every 2 seconds, up to 5 times, while state.status stays -1, so
	 * status must be -1 when polling starts for any retry to happen. handler must be set before
	 * run, since it is dereferenced without a check.
	 */
	final class StatusPoller implements Runnable {
		ContactResponseHandler handler;
		/**
		 * volatile because handleResponse sets it from another thread to mark that an answer
		 * arrived.
		 */
		public volatile boolean received;

		@Override
		public final void run() {
			boolean poll = true;
			int nTried = 0;
			// Trace: sends happen after about 2, 4, 6, 8 and 10 seconds; on the sixth pass nTried
			// is 5, so the loop ends without another sleep and the final check runs right away.
			while (poll) {
				if(nTried < 5){
					try {
						Thread.sleep(2000);
						if(handler.state.status == -1){ // NOT DONE YET
							nTried += 1;
							if (handler.state.stage == 1) {
								// The stage-1 resend is a type 45 header with only the username
								// attribute, no nonce or digest.
								Log.v("SignupManager", "FetchMissingPhoneVerificationStatus type 1");
								byte [] request = new byte[1000];
								int count = 0;
								request[0] = (byte)(count>>8 & 0xFF);
								request[1] = (byte)45;
								request[4] = 0x00;	 				 		// Attribute type: username
								request[5] = 0x01;
								byte[] username = DialerService.getUsername().getBytes();
								request[6] = 0x00;							// Attribute length
								request[7] = (byte)(username.length);
								count = 8;
								for (int i=0; i<username.length; i++) {		// Attribute value
									request[(i+8)] = username[i];
									count++;
								}
								// count was incremented once per username byte, so it equals 8
								// plus the username length, the total packet size.
								request[2] = (byte)( (count >> 8) & 0xFF );
								request[3] = (byte)( count & 0xFF );
								DatagramPacket pack = new DatagramPacket(request, count);
								pack.setSocketAddress(handler.provider.serverAddress);
								handler.provider.sendPacket(pack); 	//SEND

							} else if (handler.state.stage == 2) {
								Log.v("SignupManager", "FetchMissingPhoneVerificationStatus type 2");
								byte request [] = new byte[1000];
								// Rebuilds the full stage-2 request from the stored nonce, contact
								// and code.
								int replayCount = buildRequest(request, handler.state.nonce, handler.state.contact, handler.state.code, handler.state.requestType);
								DatagramPacket pack = new DatagramPacket(request, replayCount);
								pack.setSocketAddress(handler.provider.serverAddress);
								handler.provider.sendPacket(pack);
							}
						}else{          //DONE
							poll = false;
						}
					} catch (InterruptedException ex) {
						// An interrupt from handleResponse lands here and ends polling.
						poll = false;
						ex.printStackTrace();
					}
				}else{
					poll = false;
				}
			}

			// A network problem is reported only when received is still false and the state's
			// status is neither 0 nor 1, for example after five unanswered retries.
			if (!received && handler.state.status != 0 && handler.state.status != 1) {
				Intent intent = new Intent("NETWORK_PROBLEM_ACTION");
				LocalBroadcastManager.getInstance(((DialerService) this.handler.context).getApplicationContext()).sendBroadcast(intent);
			}
		}
	}
}
