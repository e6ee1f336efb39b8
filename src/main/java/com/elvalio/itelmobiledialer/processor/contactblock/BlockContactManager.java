/*
 * Runs the client side of contact blocking, unblocking and block-list sync as a UDP exchange with
 * the server through the SIP provider. Local broadcasts reach contactBlockReceiver, which starts a
 * task thread. Each task records its request in a shared field (blockRequest, unblockRequest or
 * missingBlockState), sends a packet carrying only the account id, and starts a retry or poll
 * thread. The server's replies reach onBlockResponse, onUnblockResponse or onBlockListResponse,
 * which parse TLVs. A nonce is answered with a second packet carrying the nonce, a hash of nonce,
 * user number and session id, and the target; a status or list page updates the local block table
 * and stops or restarts the background thread. Every packet starts with a two-byte type and a
 * two-byte big-endian total length, followed by TLVs with a two-byte type and a two-byte length,
 * and the handlers read the shared fields, so the matching task must run before its reply arrives.
 */
package com.elvalio.itelmobiledialer.processor.contactblock;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CryptoUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.XReloader;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

import java.net.DatagramPacket;
import java.util.ArrayList;

public final class BlockContactManager
{
	/**
	 * The poller casts this to DialerService, so a block-list sync only works when the manager is
	 * built with that service.
	 */
	public Context context;
	/**
	 * Not set by the constructor; it must be assigned before any task runs, and its serverAddress
	 * is the destination of every packet sent here.
	 */
	public SIPProvider sipProvider;

	/**
	 * Current block request: key holds the single number or, during a multi-number block, the
	 * number sent last; items holds the list; index holds the last status from the server, which
	 * the retry task polls.
	 */
	FetchGroup		blockRequest;
	Thread			blockThread;
	BlockRetryTask	blockTask;

	/**
	 * Current unblock request: key is the number and index the last status the server reported.
	 */
	Marker				unblockRequest;
	Thread				unblockThread;
	UnblockRetryTask	unblockTask;

	/**
	 * Progress of a block-list sync: count is the highest page sequence seen, total the page
	 * count, numbers the sequences received, keys the numbers seen, chatId the nonce, and enabled
	 * turns on once a page without a nonce arrives.
	 */
	MessageState	missingBlockState;
	MissingBlockListPoller	missingListTask;
	Thread			missingListThread;

	/**
	 * sipProvider is left unset here and has to be assigned separately.
	 */
	public BlockContactManager(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Static helpers that ask this manager, through contactBlockReceiver, to block or unblock one
	 * number.
	 */
	public static final class BlockActions
	{
		public static void sendBlockBroadcast(Context context, String number)
		{
			// send contact block broadcast
			Intent intent_contact_block = new Intent("CONTACT_BLOCK_ACTION");
			intent_contact_block.putExtra("BLOCK_CONTACT_NUMBER_EXTRA", number);
			// LocalBroadcastManager delivers only inside this process, so the receiver has to be
			// registered on the same local instance to get these.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent_contact_block);
		}
		public static void sendUnblockBroadcast(Context context, String number)
		{
			// send contact unblock broadcast
			Intent intent_contact_unblock = new Intent("CONTACT_UNBLOCK_ACTION");
			intent_contact_unblock.putExtra("UNBLOCK_CONTACT_NUMBER_EXTRA", number);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent_contact_unblock);
		}
	};

	/**
	 * Handles the server's reply to a block and needs blockRequest and blockThread set by a block
	 * task first. A reply with a nonce and no status is a challenge, answered with an extended
	 * request; a reply with status 0 or 1 and no nonce confirms the block. Any other mix only
	 * records the status.
	 */
	public final void onBlockResponse(byte[] sipPacket)
	{
		if(sipPacket == null || sipPacket.length < 4)
		{
			return;
		}
		// The length is big-endian in bytes 2 and 3, so bytes 0x01, 0x2C give 300; if the datagram
		// is shorter than that, the array size is used instead.
		int packet_length = sipPacket[2] & 0xFF;
		packet_length = (packet_length << 8) | (sipPacket[3] & 0xFF);
		if(packet_length > sipPacket.length)
		{
			packet_length = sipPacket.length;
		}

		Log.v("SignupManager", "processBlockContactResponse: " + new String(sipPacket, 0, packet_length));

		int status = -1;
		int idx = 4;

		String nonce = null;

		// Each TLV needs four header bytes and a value that fits before packet_length; a truncated
		// TLV ends parsing and keeps whatever was read so far.
		while(idx < packet_length)
		{
			if(packet_length - idx < 4)
			{
				break;
			}
			int type = sipPacket[idx++] & 0xFF;
			type    = (type << 8) | (sipPacket[idx++] & 0xFF);

			int len = sipPacket[idx++] & 0xFF;
			len     = (len << 8) | (sipPacket[idx++] & 0xFF);
			if(len > packet_length - idx)
			{
				break;
			}

			switch(type)
			{
				// password nonce
				case 5:
				{
					if(len > 0)
					{
						ByteArray nonceArr = new ByteArray(sipPacket, idx, len);
						Log.v("SignupManager", "PASSWORD_NONCE: " + nonceArr.toString());
						nonce = nonceArr.toString();
					}
					idx += len;
					break;
				}
				// block status
				case 3:
				{
					// The status is a two-byte big-endian value, so it is never -1; storing it in
					// blockRequest.index stops the retry task even when the status is neither 0
					// nor 1.
					if(len > 1)
					{
						status = sipPacket[idx++] & 0xFF;
						status = (status << 8) | (sipPacket[idx++] & 0xFF);
						blockRequest.index = status;
						Log.v("SignupManager", "Block STATUS: " + status);
					}
					break;
				}

				default:
				{
					idx += len;
				}
			}
		}

		// With no status the server still wants the hashed proof. The reply is built at once for a
		// single key; a list is sent on its own thread because sendBlockRequests sleeps a second
		// between packets.
		if(nonce != null && status == -1)
		{
			// send extended block
			byte[] packet_buffer = new byte[1000];
			if(blockRequest.key != null)
			{
				int blockReqLen = buildBlockRequest(packet_buffer, nonce, blockRequest.key);
				Log.v("SignupManager", "sending BlockContactRequest: " + new String(packet_buffer, 0, blockReqLen));
				DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, blockReqLen);
				pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
				sipProvider.sendPacket(pocket_ob_request);
			}
			else if(blockRequest.items != null)
			{
				final String requestNonce = nonce;
				// The lambda needs an effectively final value, hence the copy of nonce; the same
				// buffer is reused for every number in the list.
				new Thread(() -> sendBlockRequests(packet_buffer, requestNonce)).start();
			}
		}
		else if(nonce == null && (status == 1 || status == 0))
		{
			// store the blocked contact locally unless it is already there
			if(!BlockContactDb.isBlocked(blockRequest.key))
			{
				String number = blockRequest.key;
				try
				{
					ContentValues values = new ContentValues();
					values.put("number", number);
					values.put("_id", "123");
					// insert returns the new row id, or -1 on failure, so the reloads and change
					// notifications run only when a row was written.
					if(BlockContactDb.writableDb.insert("block", null, values) > 0L)
					{
						XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
			intent.putExtra("contact_blocked", true);
			Log.v("SignupManager", "contact blocked : " + blockRequest.key);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			// Interrupting wakes the retry thread from its sleep; its InterruptedException handler
			// ends the run, so no more first-step packets go out.
			blockThread.interrupt();
		}
	}

	/**
	 * Builds the first-step block packet: type 37 holding only the account id; onBlockResponse
	 * answers a nonce in the reply with the full request. With a 5-byte account id, idx ends at
	 * 13, so bytes 2 and 3 become 0 and 13 and the method returns 13. Only the low byte of the TLV
	 * length is written.
	 */
	public static int buildHeartbeatPacket(byte[] packet_buffer)
	{
		// type
		packet_buffer[0] = 0;
		packet_buffer[1] = 37;

		// tlv1.type (account id)
		packet_buffer[4] = 0;
		packet_buffer[5] = 1;

		byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

		// tlv1.len
		packet_buffer[6] = 0;
		packet_buffer[7] = (byte)accountId_bytes.length;

		// tlv1.value
		int idx = 8;
		for(int i=0; i<accountId_bytes.length; i++)
		{
			packet_buffer[idx++] = accountId_bytes[i];
		}

		// fill packet length
		packet_buffer[2] = (byte)((idx >> 8)&0xff);
		packet_buffer[3] = (byte)idx;

		return idx;
	}

	/**
	 * Resends the type-37 packet every two seconds while blockRequest.index is still -1, at most
	 * five times, and stops early once a status arrives or the thread is interrupted.
	 */
	final class BlockRetryTask implements Runnable
	{
		@Override
		public final void run()
		{
			try
			{
				boolean repeat = true;
				int repeatCount = 0;

				while(repeat && repeatCount < 5)
				{
					Thread.sleep(2000);
					if(blockRequest.index == -1)
					{
						repeatCount++;

						// send block check
						byte[] packet_buffer = new byte[1000];
						int idx = buildHeartbeatPacket(packet_buffer);

						// send block check request
						DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, idx);
						pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
						sipProvider.sendPacket(pocket_ob_request);
					}
					else
					{
						repeat = false;
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Block task for one number. Replacing blockRequest drops any request still in progress, so
	 * later replies are matched only against this one.
	 */
	public final class BlockContactTask implements Runnable
	{
		String number;
		public BlockContactTask(String number)
		{
			this.number = number;
		}
		@Override
		public final void run()
		{
			try
			{
				blockRequest = new FetchGroup();
				blockRequest.key = number;
				// A null items list selects the single-number branch in onBlockResponse.
				blockRequest.items = null;

				Log.v("SignupManager", "sendBlockContactRequest: " + number);

				byte[] packet_buffer = new byte[1000];
				int idx = buildHeartbeatPacket(packet_buffer);

				// send block check request
				DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, idx);
				pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
				sipProvider.sendPacket(pocket_ob_request);

				// start block thread
				blockTask = new BlockRetryTask();
				blockThread = new Thread(blockTask);
				blockThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Block task for several numbers. key starts as null, so onBlockResponse takes the list
	 * branch, and sendBlockRequests fills key in as each number is sent.
	 */
	public final class BlockContactsTask implements Runnable
	{
		ArrayList<String> numbers;
		public BlockContactsTask(ArrayList<String> numbers)
		{
			this.numbers = numbers;
		}
		@Override
		public final void run()
		{
			try
			{
				blockRequest = new FetchGroup();
				blockRequest.key = null;
				blockRequest.items = numbers;

				Log.v("SignupManager", "sendBlockContactRequest: " + numbers);

				byte[] packet_buffer = new byte[1000];
				int idx = buildHeartbeatPacket(packet_buffer);

				// send block check request
				DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, idx);
				pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
				sipProvider.sendPacket(pocket_ob_request);

				// start block thread
				blockTask = new BlockRetryTask();
				blockThread = new Thread(blockTask);
				blockThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one extended block request per list item, all with the same nonce and a second apart,
	 * and points blockRequest.key at the number just sent so that a confirming reply stores that
	 * number. A failure on one number, including an interrupted sleep, is logged and the loop
	 * moves on to the next.
	 */
	private void sendBlockRequests(byte[] packet_buffer, String nonce)
	{
		if(blockRequest.items != null)
		{
			for(String num: blockRequest.items)
			{
				try
				{
					int blockReqLen = buildBlockRequest(packet_buffer, nonce, num);
					Log.v("SignupManager", "sending BlockContactRequest (m) : " + new String(packet_buffer, 0, blockReqLen));
					DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, blockReqLen);
					pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
					sipProvider.sendPacket(pocket_ob_request);

					blockRequest.key = num;

					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the second-step block packet: account id (TLV 1), server nonce (TLV 5), the hash of
	 * nonce, user number and session id (TLV 2), and the contact number (TLV 32), under the same
	 * type 37 as the first step. Each length is one byte with a zero high byte, and idx has to
	 * stay within the 1000-byte buffer the callers pass.
	 */
	private static int buildBlockRequest(byte[] packet_buffer, String nonce, String number)
	{
		// type
		packet_buffer[0] = 0;
		packet_buffer[1] = 37;

		// tlv1.type (account id)
		packet_buffer[4] = 0;
		packet_buffer[5] = 1;

		byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

		// tlv1.len
		packet_buffer[6] = 0;
		packet_buffer[7] = (byte)accountId_bytes.length;

		// tlv1.value
		int idx = 8;
		for(int i=0; i<accountId_bytes.length; i++)
		{
			packet_buffer[idx++] = accountId_bytes[i];
		}

		// tlv2
		// tlv2.type (password nonce)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 5;

		// tlv2.len
		byte[] nonce_bytes = nonce.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)nonce_bytes.length;

		// tlv2.value
		for(int i=0; i<nonce_bytes.length; i++)
		{
			packet_buffer[idx++] = nonce_bytes[i];
		}

		// tlv3
		// tlv3.type (hashed password)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 2;

		// tlv3.value
		ByteArray m_sip_pass = new ByteArray(100);
		{
			// The three strings are appended in this order and hashed into a fresh buffer;
			// changing the order changes the hash that is sent.
			ByteArray calculatedResponse = new ByteArray(100);
			m_sip_pass.append(nonce)
					.append(DialerService.getUserNumber())
					.append(DialerService.getSessionId());

			CryptoUtil.hash(calculatedResponse, m_sip_pass);
			m_sip_pass = calculatedResponse;

		}

		byte[] pass_bytes = m_sip_pass.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)pass_bytes.length;

		for(int i=0; i<pass_bytes.length; i++)
		{
			packet_buffer[idx++] = pass_bytes[i];
		}

		// tlv4
		// tlv4.type (contact number)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 32;

		// tlv4.value
		byte[] num_bytes = number.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)num_bytes.length;

		for(int i=0; i<num_bytes.length; i++)
		{
			packet_buffer[idx++] = num_bytes[i];
		}

		// fill packet length
		packet_buffer[2] = (byte)((idx >> 8)&0xff);
		packet_buffer[3] = (byte)idx;

		return idx;
	}

	/**
	 * Same retry scheme as BlockRetryTask, but it polls unblockRequest.index and sends the type-43
	 * packet.
	 */
	final class UnblockRetryTask implements Runnable
	{
		@Override
		public final void run()
		{
			try
			{
				boolean repeat = true;
				int repeatCount = 0;

				while(repeat && repeatCount < 5)
				{
					Thread.sleep(2000);
					if(unblockRequest.index == -1)
					{
						repeatCount++;
						// send unblock check
						byte[] packet_buffer = new byte[1000];
						int idx = buildUnblockHeartbeatPacket(packet_buffer);

						// send unblock check request
						DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, idx);
						pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
						sipProvider.sendPacket(pocket_ob_request);
					}
					else
					{
						repeat = false;
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unblock task for one number; unblocking has no multi-number variant.
	 */
	public final class UnblockContactTask implements Runnable
	{
		String number;
		public UnblockContactTask(String number)
		{
			this.number = number;
		}
		@Override
		public final void run()
		{
			try
			{
				unblockRequest = new Marker();
				unblockRequest.key = number;

				Log.v("SignupManager", "sendUnblockContactRequest");

				// send unblock check
				byte[] packet_buffer = new byte[1000];
				int idx = buildUnblockHeartbeatPacket(packet_buffer);

				// send unblock check request
				DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, idx);
				pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
				sipProvider.sendPacket(pocket_ob_request);

				// start unblock thread
				unblockTask = new UnblockRetryTask();
				unblockThread = new Thread(unblockTask);
				unblockThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirror of onBlockResponse for type-43 exchanges. A nonce with no status triggers
	 * buildUnblockRequest; status 0 or 1 with no nonce deletes the row, notifies, broadcasts and
	 * interrupts the unblock retry thread. unblockRequest and unblockThread must be set by an
	 * UnblockContactTask first.
	 */
	public final void onUnblockResponse(byte[] sipPacket)
	{
		if(sipPacket == null || sipPacket.length < 4)
		{
			return;
		}
		int packet_length = sipPacket[2] & 0xFF;
		packet_length = (packet_length << 8) | (sipPacket[3] & 0xFF);
		if(packet_length > sipPacket.length)
		{
			packet_length = sipPacket.length;
		}

		int status = -1;
		int idx = 4;

		String nonce = null;

		while(idx < packet_length)
		{
			if(packet_length - idx < 4)
			{
				break;
			}
			int type = sipPacket[idx++] & 0xFF;
			type    = (type << 8) | (sipPacket[idx++] & 0xFF);

			int len = sipPacket[idx++] & 0xFF;
			len     = (len << 8) | (sipPacket[idx++] & 0xFF);
			if(len > packet_length - idx)
			{
				break;
			}

			switch(type)
			{
				// password nonce
				case 5:
				{
					if(len > 0)
					{
						ByteArray nonceArr = new ByteArray(sipPacket, idx, len);
						Log.v("SignupManager", "PASSWORD_NONCE: " + nonceArr.toString());
						nonce = nonceArr.toString();
					}
					idx += len;
					break;
				}
				// unblock status
				case 3:
				{
					if(len > 1)
					{
						status = sipPacket[idx++] & 0xFF;
						status = (status << 8) | (sipPacket[idx++] & 0xFF);
						unblockRequest.index = status;
						Log.v("SignupManager", "Unblock STATUS: " + status);
					}
					break;
				}

				default:
				{
					idx += len;
				}
			}
		}

		if(nonce != null && status == -1)
		{
			// send extended unblock
			byte[] packet_buffer = new byte[1000];
			int unblockReqLen = buildUnblockRequest(packet_buffer, nonce, unblockRequest.key);
			DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, unblockReqLen);
			pocket_ob_request.setSocketAddress(sipProvider.serverAddress);
			sipProvider.sendPacket(pocket_ob_request);
		}
		else if(nonce == null && (status == 1 || status == 0))
		{
			// remove the unblocked contact from the local store
			if(BlockContactDb.isBlocked(unblockRequest.key))
			{
				String number = unblockRequest.key;
				try
				{
					// delete returns the count of removed rows, so the reloads and notifications
					// run only when something was deleted.
					int deleted = BlockContactDb.writableDb.delete("block", "number=?", new String[]{number});
					BlockContactDb.logger.log("affected # rows = " + deleted);
					if(deleted > 0)
					{
						XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
			intent.putExtra("contact_unblocked", true);
			Log.v("SignupManager", "contact unblocked : " + unblockRequest.key);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			unblockThread.interrupt();
		}
	}

	/**
	 * First-step unblock packet, laid out like buildHeartbeatPacket but with type 43.
	 */
	public static int buildUnblockHeartbeatPacket(byte[] packet_buffer)
	{
		// type
		packet_buffer[0] = 0;
		packet_buffer[1] = 43;

		// tlv1.type (account id)
		packet_buffer[4] = 0;
		packet_buffer[5] = 1;

		byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

		// tlv1.len
		packet_buffer[6] = 0;
		packet_buffer[7] = (byte)accountId_bytes.length;

		// tlv1.value
		int idx = 8;
		for(int i=0; i<accountId_bytes.length; i++)
		{
			packet_buffer[idx++] = accountId_bytes[i];
		}

		// fill packet length
		packet_buffer[2] = (byte)((idx >> 8)&0xff);
		packet_buffer[3] = (byte)idx;

		return idx;
	}

	/**
	 * Second-step unblock packet, the same layout as buildBlockRequest apart from type 43.
	 */
	private static int buildUnblockRequest(byte[] packet_buffer, String nonce, String number)
	{
		// type
		packet_buffer[0] = 0;
		packet_buffer[1] = 43;

		// tlv1.type (account id)
		packet_buffer[4] = 0;
		packet_buffer[5] = 1;

		byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

		// tlv1.len
		packet_buffer[6] = 0;
		packet_buffer[7] = (byte)accountId_bytes.length;

		// tlv1.value
		int idx = 8;
		for(int i=0; i<accountId_bytes.length; i++)
		{
			packet_buffer[idx++] = accountId_bytes[i];
		}

		// tlv2
		// tlv2.type (password nonce)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 5;

		// tlv2.len
		byte[] nonce_bytes = nonce.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)nonce_bytes.length;

		// tlv2.value
		for(int i=0; i<nonce_bytes.length; i++)
		{
			packet_buffer[idx++] = nonce_bytes[i];
		}

		// tlv3
		// tlv3.type (hashed password)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 2;

		// tlv3.value
		ByteArray m_sip_pass = new ByteArray(100);
		{
			ByteArray calculatedResponse = new ByteArray(100);
			m_sip_pass.append(nonce)
					.append(DialerService.getUserNumber())
					.append(DialerService.getSessionId());

			CryptoUtil.hash(calculatedResponse, m_sip_pass);
			m_sip_pass = calculatedResponse;
		}

		byte[] pass_bytes = m_sip_pass.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)pass_bytes.length;

		for(int i=0; i<pass_bytes.length; i++)
		{
			packet_buffer[idx++] = pass_bytes[i];
		}

		// tlv4
		// tlv4.type (contact number)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 32;

		// tlv4.value
		byte[] num_bytes = number.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)num_bytes.length;

		for(int i=0; i<num_bytes.length; i++)
		{
			packet_buffer[idx++] = num_bytes[i];
		}

		// fill packet length
		packet_buffer[2] = (byte)((idx >> 8)&0xff);
		packet_buffer[3] = (byte)idx;

		return idx;
	}

	/**
	 * Drives the block-list sync after the first request, in up to five rounds two seconds apart.
	 * Before any page arrives, it resends the type-39 request while the device is connected and
	 * stops when it is not. Once pages arrive, it requests each missing sequence again, stopping
	 * when none are missing and the number of received pages equals total. An interrupt from
	 * onBlockListResponse restarts the rounds with retry back at zero; at the end it waits ten
	 * seconds, passes the collected keys to BlockContactDb.removeUnblocked and returns.
	 */
	final class MissingBlockListPoller implements Runnable
	{
		@Override
		public final void run()
		{
			ArrayList<Integer> missingList;
			restart:
			while(true)
			{
				int retry = 0;
				boolean repeat = true;
				while(repeat && retry < 5)
				{
					try
					{
						Thread.sleep(1000 * 2);
						if(missingBlockState.enabled)
						{
							// collect the sequence numbers not received yet
							MessageState state = missingBlockState;
							missingList = new ArrayList<>();
							// The scan runs from 1 to count minus one: with count 4 and pages 1
							// and 3 received, only page 2 is requested.
							for(int seq = 1; seq < state.count; seq++)
							{
								if(!state.numbers.contains(seq))
								{
									missingList.add(seq);
								}
							}

							if(missingList.size() > 0)
							{
								for(Integer idx: missingList)
								{
									// A 20 ms busy wait spaces the requests without sleeping, so
									// an interrupt arriving here stays pending until the next
									// sleep, which then throws at once.
									long mills = System.currentTimeMillis();
									while(System.currentTimeMillis() - mills <= 20)
										;
									requestMissingBlockList(idx);
								}
								repeat = true;
							}
							else if(missingBlockState.numbers.size() == missingBlockState.total)
							{
								repeat = false;
							}
							// Every round counts, including rounds that sent requests, so at most
							// five rounds run between interrupts.
							retry++;
						}
						else
						{
							repeat = true;
							retry++;
							// Without a connection the rounds stop, and the final wait and cleanup
							// still run.
							if(NumberFormatter.isConnected((DialerService)context))
							{
								byte[] packet_buffer = new byte[1000];
								int idx = buildBlockListPacket(packet_buffer);

								// send blocklist request
								DatagramPacket packet = new DatagramPacket(packet_buffer, idx);
								packet.setSocketAddress(sipProvider.serverAddress);
								sipProvider.sendPacket(packet);
							}
							else
							{
								repeat = false;
							}
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						// a new list packet arrived, start polling over
						continue restart;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				try
				{
					// An interrupt during this final wait is only logged, so the cleanup below
					// still runs.
					Thread.sleep(1000 * 10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				BlockContactDb.removeUnblocked(missingBlockState.keys);
				return;
			}
		}
	}

	/**
	 * Starts a block-list sync. A fresh MessageState drops earlier progress; then the type-39
	 * request goes out and the poller thread starts.
	 */
	public final class BlockListRequestTask implements Runnable
	{
		@Override
		public final void run()
		{
			try
			{
				Log.v("SignupManager", "sendBlockListRequest");

				missingBlockState = new MessageState();

				byte[] packet_buffer = new byte[1000];
				int idx = buildBlockListPacket(packet_buffer);

				// send blocklist request
				DatagramPacket packet = new DatagramPacket(packet_buffer, idx);
				packet.setSocketAddress(sipProvider.serverAddress);
				sipProvider.sendPacket(packet);

				missingListTask = new MissingBlockListPoller();
				missingListThread = new Thread(missingListTask);
				missingListThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * First-step list packet: type 39 with only the account id.
	 */
	public static int buildBlockListPacket(byte[] packet_buffer)
	{
		// type
		packet_buffer[0] = 0;
		packet_buffer[1] = 39;

		// tlv1.type (account id)
		packet_buffer[4] = 0;
		packet_buffer[5] = 1;

		byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

		// tlv1.len
		packet_buffer[6] = 0;
		packet_buffer[7] = (byte)accountId_bytes.length;

		// tlv1.value
		int idx = 8;
		for(int i=0; i<accountId_bytes.length; i++)
		{
			packet_buffer[idx++] = accountId_bytes[i];
		}

		// fill packet length
		packet_buffer[2] = (byte)((idx >> 8)&0xff);
		packet_buffer[3] = (byte)idx;

		return idx;
	}

	/**
	 * Handles one block-list reply and needs missingBlockState and missingListThread from
	 * BlockListRequestTask. A reply with a nonce is the challenge: it stores the nonce in chatId,
	 * records total if TLV 23 is present, and answers with sendBlockListExtRequest. A reply
	 * without a nonce is a page: it enables the sync and, if the sequence is new, interrupts the
	 * poller and saves the newly seen numbers.
	 */
	public final void onBlockListResponse(byte[] sipPacket)
	{
		int contact_mills = 0;
		int packet_count = -1;
		ArrayList<String> keyToSync = new ArrayList<>();

		if(sipPacket == null || sipPacket.length < 4)
		{
			return;
		}
		int packet_length = sipPacket[2] & 0xFF;
		packet_length = (packet_length << 8) | (sipPacket[3] & 0xFF);
		if(packet_length > sipPacket.length)
		{
			packet_length = sipPacket.length;
		}

		String nonce = null;
		int idx = 4;
		while(idx < packet_length)
		{
			if(packet_length - idx < 4)
			{
				break;
			}
			int type = sipPacket[idx++] & 0xFF;
			type    = (type << 8) | (sipPacket[idx++] & 0xFF);

			int len = sipPacket[idx++] & 0xFF;
			len     = (len << 8) | (sipPacket[idx++] & 0xFF);
			if(len > packet_length - idx)
			{
				break;
			}

			switch(type)
			{
				// password nonce
				case 5:
				{
					if(len > 0)
					{
						ByteArray nonceArr = new ByteArray(sipPacket, idx, len);
						idx += len;
						Log.v("SignupManager", "PASSWORD_NONCE: " + nonceArr.toString());
						nonce = nonceArr.toString();
						missingBlockState.chatId = nonce;
					}
					break;
				}
				// current packet sequence
				case 24:
				{
					if(len > 1)
					{
						int seq = sipPacket[idx++] & 0xFF;
						seq = (seq << 8) | (sipPacket[idx++] & 0xFF);

						// A page without TLV 24 keeps contact_mills at 0, a sequence the poller's
						// scan from 1 never asks for.
						contact_mills = seq;

						// count only grows, so it holds the highest sequence seen so far.
						if(contact_mills > missingBlockState.count)
						{
							missingBlockState.count = contact_mills;
						}

						Log.v("SignupManager", "CURRENT_PACKET_SEQ: " + contact_mills);
					}
					break;
				}
				// blocked contact
				case 32:
				{
					if(len > 0)
					{
						ByteArray number = new ByteArray(sipPacket, idx, len);
						idx += len;

						String key = number.toString().trim();
						// Only numbers that keys.add reports as new are queued for addBlocked.
						if(missingBlockState.keys.add(key))
						{
							keyToSync.add(key);
						}

						Log.v("SignupManager", "BLOCK_CONTACT: " + key);
					}
					break;
				}
				// total packet count
				case 23:
				{
					if(len > 1)
					{
						int count = sipPacket[idx++] & 0xFF;
						count = (count << 8) | (sipPacket[idx++] & 0xFF);
						packet_count = count;
					}
					break;
				}
				default:
				{
					idx += len;
				}
			}
		}

		if(nonce != null)
		{
			if(packet_count != -1)
			{
				missingBlockState.total = packet_count;
			}

			byte[] packet_buffer = new byte[1000];
			int array_len = sendBlockListExtRequest(packet_buffer, nonce);

			// send block list request with password
			DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, array_len);
			pocket_ob_request.setSocketAddress(sipProvider.serverAddress);

			sipProvider.sendPacket(pocket_ob_request);
		}
		else
		{
			if(!missingBlockState.enabled)
			{
				missingBlockState.enabled = true;
			}
			// If numbers.add reports the sequence as already present, the page neither interrupts
			// the poller nor writes to the database.
			if(missingBlockState.numbers.add(contact_mills))
			{
				missingListThread.interrupt();
				BlockContactDb.addBlocked(keyToSync);
			}
		}
	}

	/**
	 * Asks the server again for one list page, using the nonce saved in chatId. The packet is
	 * built inline like sendBlockListExtRequest, plus TLV 33 holding the sequence. If chatId is
	 * null, nonce.getBytes throws and the catch only logs it.
	 */
	public final void requestMissingBlockList(int seq)
	{
		int idx;
		try
		{
			Log.v("SignupManager", "sendMissingBlockListRequest");

			byte[] packet_buffer = new byte[1000];

			String nonce = missingBlockState.chatId;

			// type
			packet_buffer[0] = 0;
			packet_buffer[1] = 39;

			// tlv1.type (account id)
			packet_buffer[4] = 0;
			packet_buffer[5] = 1;

			byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

			// tlv1.len
			packet_buffer[6] = 0;
			packet_buffer[7] = (byte)accountId_bytes.length;

			// tlv1.value
			idx = 8;
			for(int i=0; i<accountId_bytes.length; i++)
			{
				packet_buffer[idx++] = accountId_bytes[i];
			}

			// tlv2
			// tlv2.type (password nonce)
			packet_buffer[idx++] = 0;
			packet_buffer[idx++] = 5;

			// tlv2.len
			byte[] nonce_bytes = nonce.getBytes();
			packet_buffer[idx++] = 0;
			packet_buffer[idx++] = (byte)nonce_bytes.length;

			// tlv2.value
			for(int i=0; i<nonce_bytes.length; i++)
			{
				packet_buffer[idx++] = nonce_bytes[i];
			}

			// tlv3
			// tlv3.type (hashed password)
			packet_buffer[idx++] = 0;
			packet_buffer[idx++] = 2;

			// tlv3.value
			ByteArray m_sip_pass = new ByteArray(100);
			{
				ByteArray calculatedResponse = new ByteArray(100);
				m_sip_pass.append(nonce)
						.append(DialerService.getUserNumber())
						.append(DialerService.getSessionId());

				CryptoUtil.hash(calculatedResponse, m_sip_pass);
				m_sip_pass = calculatedResponse;
			}

			byte[] pass_bytes = m_sip_pass.getBytes();
			packet_buffer[idx++] = 0;
			packet_buffer[idx++] = (byte)pass_bytes.length;

			for(int i=0; i<pass_bytes.length; i++)
			{
				packet_buffer[idx++] = pass_bytes[i];
			}

			// tlv4
			// tlv4.type (requested packet sequence)
			packet_buffer[idx++] = 0;
			packet_buffer[idx++] = 33;

			// tlv4.len
			packet_buffer[idx++] = 0;
			packet_buffer[idx++] = 2;

			// tlv4.value
			packet_buffer[idx++] = (byte)(seq & 0xFF);
			packet_buffer[idx++] = (byte)((seq >> 8)&0xFF);

			packet_buffer[2] = (byte)((idx >> 8)&0xFF);
			packet_buffer[3] = (byte)(idx & 0xFF);

			// send missing block list request
			DatagramPacket pocket_ob_request = new DatagramPacket(packet_buffer, idx);
			pocket_ob_request.setSocketAddress(sipProvider.serverAddress);

			sipProvider.sendPacket(pocket_ob_request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the second-step list packet: account id, nonce and the same nonce, user number and
	 * session id hash as the block requests, with no contact TLV.
	 */
	private static int sendBlockListExtRequest(byte[] packet_buffer, String nonce)
	{
		// type
		packet_buffer[0] = 0;
		packet_buffer[1] = 39;

		// tlv1.type (account id)
		packet_buffer[4] = 0;
		packet_buffer[5] = 1;

		byte[] accountId_bytes = DialerService.getUserNumber().getBytes();

		// tlv1.len
		packet_buffer[6] = 0;
		packet_buffer[7] = (byte)accountId_bytes.length;

		// tlv1.value
		int idx = 8;
		for(int i=0; i<accountId_bytes.length; i++)
		{
			packet_buffer[idx++] = accountId_bytes[i];
		}

		// tlv2
		// tlv2.type (password nonce)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 5;

		// tlv2.len
		byte[] nonce_bytes = nonce.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)nonce_bytes.length;

		// tlv2.value
		for(int i=0; i<nonce_bytes.length; i++)
		{
			packet_buffer[idx++] = nonce_bytes[i];
		}

		// tlv3
		// tlv3.type (hashed password)
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = 2;

		// tlv3.value
		ByteArray m_sip_pass = new ByteArray(100);
		{
			ByteArray calculatedResponse = new ByteArray(100);
			m_sip_pass.append(nonce)
					.append(DialerService.getUserNumber())
					.append(DialerService.getSessionId());

			CryptoUtil.hash(calculatedResponse, m_sip_pass);
			m_sip_pass = calculatedResponse;
		}

		byte[] pass_bytes = m_sip_pass.getBytes();
		packet_buffer[idx++] = 0;
		packet_buffer[idx++] = (byte)pass_bytes.length;

		for(int i=0; i<pass_bytes.length; i++)
		{
			packet_buffer[idx++] = pass_bytes[i];
		}

		// fill packet length
		packet_buffer[2] = (byte)((idx >> 8)&0xff);
		packet_buffer[3] = (byte)idx;

		return idx;
	}

	/**
	 * Routes local broadcasts to new worker threads: one number to block, a string list to block,
	 * one number to unblock, or a block-list sync. Each task gets its own thread, so onReceive
	 * returns without waiting on the network.
	 */
	public BroadcastReceiver contactBlockReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("CONTACT_BLOCK_ACTION".equals(action))
			{
				// When both extras are present, the single-number extra is used.
				if(intent.hasExtra("BLOCK_CONTACT_NUMBER_EXTRA"))
				{
					String contact_number = intent.getStringExtra("BLOCK_CONTACT_NUMBER_EXTRA");
					new Thread(new BlockContactTask(contact_number)).start();
				}
				else if(intent.hasExtra("BLOCK_CONTACT_NUMBERS_EXTRA"))
				{
					ArrayList<String> contacts_number = intent.getStringArrayListExtra("BLOCK_CONTACT_NUMBERS_EXTRA");
					new Thread(new BlockContactsTask(contacts_number)).start();
				}
			}
			else if("CONTACT_UNBLOCK_ACTION".equals(action))
			{
				String contact_number = intent.getStringExtra("UNBLOCK_CONTACT_NUMBER_EXTRA");
				new Thread(new UnblockContactTask(contact_number)).start();
			}
			else if("GET_BLOCK_CONTACT_LIST_ACTION".equals(action))
			{
				new Thread(new BlockListRequestTask()).start();
			}
		}
	};
}
