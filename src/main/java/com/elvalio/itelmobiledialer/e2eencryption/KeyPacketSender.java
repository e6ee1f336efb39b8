/*
 * Builds and sends the key-exchange datagrams that ask the signalling server for a buddy's or a
 * group's keys, or that answer such a request. Each fill method writes into the caller's buffer a
 * header of type bytes 0,110 and a two-byte big-endian total length. It then writes
 * tag-length-value fields, each with a two-byte tag and a two-byte length, starting with tag 1
 * carrying DialerService's user number, and returns the byte count. The send methods do nothing
 * while the encryption mode is 0, and otherwise send the bytes to the static provider's server
 * address. The request variants also register a HandshakeRetrier in KeyRegistry and start its
 * retry thread, recorded in SessionRegistry.pendingThreads so KeyRegistry can stop it when keys
 * arrive.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import com.elvalio.itelmobiledialer.e2eencryption.HandshakeRetrier.DatagramRetryTask;
import com.elvalio.itelmobiledialer.e2eencryption.HandshakeRetrier.StreamRetryTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CryptoUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.net.DatagramPacket;

public final class KeyPacketSender {

	/**
	 * Must be set before any send call: its serverAddress is the destination and sendPacket the
	 * transport, and KeyRegistry also reads its context. A null value surfaces as an exception
	 * that the send methods catch and print.
	 */
	public static SIPProvider provider;

	/**
	 * Fills a request for buddyNumber's public key: tag 1 with own number, then tag 160 with the
	 * buddy number. Example: own number "1234" and buddy "5678" give 4 header bytes, 8 for tag 1
	 * and 8 for tag 160, so it returns 20 and bytes 2-3 become 0 and 20.
	 */
	public static int fillPublicKeyRequest(byte[] array, String buddyNumber) {

		/* message type; bytes 2-3 receive the total length at the end */
		array[0] = 0;
		array[1] = 110;

		/* tag 1: own account id */
		array[4] = 0;
		array[5] = 0x01;

		// Strings go in with the platform default encoding; each field length is written as a
		// single low byte behind a high byte of 0.
		byte[] age = DialerService.getUserNumber().getBytes();
		array[6] = 0;
		array[7] = (byte) age.length;

		int index = 8;
		int i = 0;
		while (i < age.length) {
			array[index] = age[i];
			i++;
			index++;
		}

		/* tag 160: number whose public key is requested */
		array[index] = 0;
		index++;
		array[index] = (byte) 160;
		index++;

		age = buddyNumber.getBytes();
		array[index] = 0;
		index++;
		array[index] = (byte) age.length;
		index++;

		i = 0;
		while (i < age.length) {
			array[index] = age[i];
			i++;
			index++;
		}

		/* total message length */
		i = index;
		index = 2;
		array[index] = (byte) (i >> 8 & 0xff);
		index++;

		array[index] = (byte) (i & 0xff);
		return i;
	}

	/**
	 * Fills the reply to a peer's key request: tag 5 with the buddy number, tag 2 with a digest,
	 * then tag 160 with userNumber, which KeyRegistry takes from the incoming packet's tag 160.
	 */
	public static int fillKeyExchangePacket(byte[] array, String buddyNumber, String userNumber) {

		/* message type; bytes 2-3 receive the total length at the end */
		array[0] = 0;
		array[1] = 110;

		/* tag 1: own account id */
		array[4] = 0;
		array[5] = 0x01;

		byte[] age = DialerService.getUserNumber().getBytes();
		array[6] = 0;
		array[7] = (byte) age.length;

		int index = 8;
		int i = 0;
		while (i < age.length) {
			array[index] = age[i];
			i++;
			index++;
		}

		/* tag 5: buddy number */
		array[index] = 0;
		index++;
		array[index] = 5;
		index++;

		age = buddyNumber.getBytes();
		array[index] = 0;
		index++;
		array[index] = (byte) age.length;
		index++;

		i = 0;
		while (i < age.length) {
			array[index] = age[i];
			i++;
			index++;
		}

		/* tag 2: signature over buddy number, account id and session id */
		array[index] = 0;
		index++;
		array[index] = 0x02;
		index++;

		ByteArray sign = new ByteArray(100);
		ByteArray data = new ByteArray(100);
		// The digest input is buddy number, own number, session id in that order; changing the
		// order changes the bytes sent in tag 2.
		data.append(buddyNumber).append(DialerService.getUserNumber()).append(DialerService.getSessionId());
		CryptoUtil.digest(sign, data);
		byte[] signBytes = sign.getBytes();

		array[index] = 0;
		index++;
		// The field length is whatever CryptoUtil.digest left in sign, so no fixed digest size is
		// assumed here.
		array[index] = (byte) signBytes.length;
		index++;

		i = 0;
		while (i < signBytes.length) {
			array[index] = signBytes[i];
			i++;
			index++;
		}

		/* tag 160: user number */
		array[index] = 0;
		index++;
		array[index] = (byte) 160;
		index++;

		age = userNumber.getBytes();
		array[index] = 0;
		index++;
		array[index] = (byte) age.length;
		index++;

		i = 0;
		while (i < age.length) {
			array[index] = age[i];
			i++;
			index++;
		}

		/* total message length */
		i = index;
		index = 2;
		array[index] = (byte) (i >> 8 & 0xff);
		index++;

		array[index] = (byte) (i & 0xff);

		return i;
	}

	/**
	 * Sends a public-key request, then tracks it: KeyRegistry keeps the retrier until a key reply
	 * for this number arrives, and at that point the stored thread is interrupted and dropped.
	 */
	public static void sendBuddyKeyRequest(String buddyNumber) {

		if (NumberFormatter.getEncryptionMode() == 0)
			return;

		try {
			// request the buddy's public key
			byte[] arr = new byte[1000];
			int len = fillPublicKeyRequest(arr, buddyNumber);
			DatagramPacket d = new DatagramPacket(arr, len);
			d.setSocketAddress(provider.serverAddress);
			provider.sendPacket(d);

			// Built with the buddy number and no group id; sendGroupKeyRequest passes the reverse.
			HandshakeRetrier session = new HandshakeRetrier(buddyNumber, null);

			// addPending keeps an earlier retrier for the same number, while pendingThreads.put
			// below replaces any earlier thread entry for it.
			KeyRegistry.addPending(buddyNumber, session);

			// start retrier
			StreamRetryTask task = session.new StreamRetryTask();
			Thread t = new Thread(task);
			SessionRegistry.pendingThreads.put(buddyNumber, t);
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Answers a peer's key request; nothing is registered or retried, so the reply is sent once.
	 */
	public static void sendBuddyKeyExchange(String buddyNumber, String userNumber) {

		if (NumberFormatter.getEncryptionMode() == 0)
			return;

		try {
			byte[] arr = new byte[1000];
			int len = fillKeyExchangePacket(arr, buddyNumber, userNumber);
			DatagramPacket d = new DatagramPacket(arr, len);
			d.setSocketAddress(provider.serverAddress);
			provider.sendPacket(d);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills a group key request, laid out like fillPublicKeyRequest but with tag 63 carrying the
	 * group id in place of tag 160.
	 */
	public static int fillGroupKeyRequest(byte[] array, String groupId) {

		/* message type; bytes 2-3 receive the total length at the end */
		array[0] = 0;
		array[1] = 110;

		/* tag 1: own account id */
		array[4] = 0;
		array[5] = 0x01;

		byte e[] = DialerService.getUserNumber().getBytes();
		array[6] = 0;
		array[7] = (byte) e.length;

		int idx = 8;
		int i = 0;
		while (i < e.length) {
			array[idx] = e[i];
			i++;
			idx++;
		}

		/* tag 63: group id */
		array[idx] = 0;
		idx++;
		array[idx] = 63;
		idx++;

		e = groupId.getBytes();
		array[idx] = 0;
		idx++;
		array[idx] = (byte) e.length;
		idx++;

		i = 0;
		while (i < e.length) {
			array[idx] = e[i];
			i++;
			idx++;
		}

		/* total message length */
		i = idx;
		idx = 2;
		array[idx] = (byte) (i >> 8 & 0xff);
		idx++;

		array[idx] = (byte) (i & 0xff);


		return i;
	}

	/**
	 * Group counterpart of fillKeyExchangePacket: tag 5 with the originator, tag 2 with a digest
	 * over originator, own number and session id, and tag 63 with the group id instead of tag 160.
	 */
	public static int fillGroupKeyExchangePacket(byte[] array, String originatorNumber, String groupId) {

		/* message type; bytes 2-3 receive the total length at the end */
		array[0] = 0;
		array[1] = 110;

		/* tag 1: own account id */
		array[4] = 0;
		array[5] = 0x01;

		byte e[] = DialerService.getUserNumber().getBytes();
		array[6] = 0;
		array[7] = (byte) e.length;

		int idx = 8;
		int i = 0;
		while (i < e.length) {
			array[idx] = e[i];
			i++;
			idx++;
		}

		/* tag 5: originator number */
		array[idx] = 0;
		idx++;
		array[idx] = 5;
		idx++;

		e = originatorNumber.getBytes();
		array[idx] = 0;
		idx++;
		array[idx] = (byte) e.length;
		idx++;

		i = 0;
		while (i < e.length) {
			array[idx] = e[i];
			i++;
			idx++;
		}

		/* tag 2: signature over originator number, account id and session id */
		array[idx] = 0;
		idx++;
		array[idx] = 0x02;
		idx++;

		ByteArray sign = new ByteArray(100);
		ByteArray data = new ByteArray(100);
		data.append(originatorNumber).append(DialerService.getUserNumber()).append(DialerService.getSessionId());
		CryptoUtil.digest(sign, data);
		byte[] signBytes = sign.getBytes();

		array[idx] = 0;
		idx++;
		array[idx] = (byte) signBytes.length;
		idx++;

		i = 0;
		while (i < signBytes.length) {
			array[idx] = signBytes[i];
			i++;
			idx++;
		}

		/* tag 63: group id */
		array[idx] = 0;
		idx++;
		array[idx] = 63;
		idx++;

		e = groupId.getBytes();
		array[idx] = 0;
		idx++;
		array[idx] = (byte) e.length;
		idx++;

		i = 0;
		while (i < e.length) {
			array[idx] = e[i];
			i++;
			idx++;
		}

		/* total message length */
		i = idx;
		idx = 2;
		array[idx] = (byte) (i >> 8 & 0xff);
		idx++;

		array[idx] = (byte) (i & 0xff);

		return i;

	}

	/**
	 * Works like sendBuddyKeyRequest, but is keyed by group id in both registries and retried by a
	 * DatagramRetryTask instead of a StreamRetryTask.
	 */
	public static void sendGroupKeyRequest(String groupId) {

		if (NumberFormatter.getEncryptionMode() == 0)
			return;

		try {
			byte[] arr = new byte[1000];
			int len = fillGroupKeyRequest(arr, groupId);
			DatagramPacket d = new DatagramPacket(arr, len);
			d.setSocketAddress(provider.serverAddress);
			provider.sendPacket(d);

			HandshakeRetrier session = new HandshakeRetrier(null, groupId);

			KeyRegistry.addPending(groupId, session);
			// start retrier
			DatagramRetryTask task = session.new DatagramRetryTask();
			Thread t = new Thread(task);
			SessionRegistry.pendingThreads.put(groupId, t);
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sent once in answer to an incoming group key request; KeyRegistry calls it with the packet's
	 * tag 5 and tag 63 values.
	 */
	public static void sendGroupKeyExchange(String originatorNumber, String groupId) {

		if (NumberFormatter.getEncryptionMode() == 0)
			return;

		try {
			byte[] arr = new byte[1000];
			int len = fillGroupKeyExchangePacket(arr, originatorNumber, groupId);
			DatagramPacket d = new DatagramPacket(arr, len);
			d.setSocketAddress(provider.serverAddress);
			provider.sendPacket(d);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
