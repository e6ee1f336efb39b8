/*
 * Builds and sends the UDP sign-up, verification and voice-call packets to the SIP server, and
 * routes server replies by their two-byte message type to the matching parser or handler. Each
 * packet has a 4-byte header, a 2-byte type and a 2-byte length, followed by attributes made of a
 * 2-byte type, a 2-byte length and the value. Sign-up and verification replies fill the shared
 * nonce, encrypted-password and phone buffers. savePhoneAndPin then unmasks the password and
 * stores it in preferences before DialerService is told of success or failure. Directory search
 * replies arrive as numbered packets that the parsers mark in SearchContactUtil, while
 * MissingPacketRequestTask re-requests absent packets on its own thread.
 */
package com.elvalio.itelmobiledialer.processor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.account.privacy.ProfilePrivacy;
import com.elvalio.itelmobiledialer.account.privacy.ProfileStatusPrivacy;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRegistry;
import com.elvalio.itelmobiledialer.processor.verification.ContactResponseHandler;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.processor.contactsearch.ContactEntry;
import com.elvalio.itelmobiledialer.processor.contactsearch.SearchContactUtil;
import com.elvalio.itelmobiledialer.processor.imhistory.ImHistoryFetcher;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CryptoUtil;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public final class SignupManager {

	/**
	 * Receives block, unblock and block-list replies (types 38, 44, 40 and 42). It must be
	 * assigned before such a reply arrives, because processSignupResponse calls it directly.
	 */
	public BlockContactManager profileHandler;
	/**
	 * Receives reply types 46 and 48.
	 */
	private ContactResponseHandler contactHandler;
	/**
	 * Receives reply types 97 and 99.
	 */
	private ImHistoryFetcher accountHandler;

	/**
	 * Becomes true once the config lists any sign-up numbers, and then the user-number attribute
	 * is left out of the sign-up packet. This class never sets it back to false.
	 */
	public static boolean hasSignupNumbers = false;
	/**
	 * Set together with hasSignupNumbers; it or voiceCallFlag adds attribute 7 to the sign-up
	 * packet.
	 */
	public static boolean pendingSignupFlag = false;
	public static boolean voiceCallFlag = false;

	/**
	 * Nonce from the most recent type-5 reply attribute. It feeds the purpose-101 digest and is
	 * one of the two XOR keys in savePhoneAndPin.
	 */
	private ByteArray nonce = new ByteArray(100);
	/**
	 * Masked password from a type-8 reply attribute; savePhoneAndPin unmasks it in place.
	 */
	private ByteArray encryptedPassword = new ByteArray(100);
	/**
	 * Phone number from a type-1 reply attribute; while it is empty, the user number is used as
	 * the second key instead.
	 */
	private ByteArray phoneNumber = new ByteArray(100);
	/**
	 * Collects every actual pin seen in search replies, across all searches. It is static and is
	 * cleared only when a SignupManager is constructed.
	 */
	public static HashSet<String> actualPins = new HashSet<String>();

	/**
	 * The search parsers interrupt this thread whenever they record a new packet or publish
	 * results.
	 */
	public Thread searchThread;
	/**
	 * Query text that MissingPacketRequestTask resends in its re-requests.
	 */
	public String searchPhoneNumber;
	/**
	 * State of the current directory search. Its lock guards selectedIndex, and the completion
	 * updates of flags, totalCount and position.
	 */
	public SearchContactUtil searchContacts;
	private DialerService dialerService;
	public SIPProvider sipProvider;
	public MissingPacketRequestTask missingPacketTask;
	/**
	 * Id of the newest MissingPacketRequestTask, written by its constructor, so an older task sees
	 * a mismatch and stops.
	 */
	long searchRequestId;

	DebugLogger logger = new DebugLogger("ProfilePicturePrivacy");

	public SignupManager(SIPProvider sipProvider,
			DialerService dialerService) {
		this.sipProvider = sipProvider;
		this.dialerService = dialerService;

		// Because the pin set is static, clearing it here keeps pins from an earlier manager out
		// of the new one.
		actualPins.clear();
	}

	/**
	 * Builds one of three packets in a 1000-byte buffer and sends its first i bytes to the server.
	 * Purpose 100 is a sign-up request (message type 1), 101 is a verification carrying the code
	 * in number (type 3), and 102 is a voice-call request (type 2). Any exception, including
	 * writing past the buffer, is printed and the packet is dropped. Username, device id and nonce
	 * lengths are written in a single byte, so they only encode correctly below 256.
	 */
	public final void sendSignupPacket(int signupPurpose, String number) {
		try {
			byte[] data = new byte[1000];

			int individualTypeLength = 0;

			int i = 0;
			if (signupPurpose == 100) {
				byte[] deviceId = dialerService.getOperatorCode().getBytes();
				byte[] userName = DialerService.getUserNumber().getBytes();
				Log.d("Signup", "buildPacketForSignUp");
				// The body starts after the 4-byte header; the header length is filled in last,
				// once i is known.
				i = 4;
				data[0] = 0;
				data[1] = 1;
				if (SIPProvider.getConfig().signupNumbers.size() > 0) {
					hasSignupNumbers = true;
					pendingSignupFlag = true;
				}
				// The user-number attribute 1 is only sent when no sign-up numbers are configured.
				if (!hasSignupNumbers) {
					// ATTRIBUTE TYPE
					data[i++] = 0;
					data[i++] = 1;
					// ATTRIBUTE DATA LENGTH
					data[i++] = 0;
					data[i++] = (byte) userName.length;

					for (int y = 0; y < userName.length; y++) {
						data[i++] = userName[y];
					}
				}
				// ATTRIBUTE TYPE
				data[i++] = 0;
				data[i++] = 4;
				// ATTRIBUTE DATA LENGTH
				data[i++] = 0;
				data[i++] = (byte) deviceId.length;

				for (int y = 0; y < deviceId.length; y++) {
					data[i++] = deviceId[y];
				}

				// Individual number type attr
				if (pendingSignupFlag || voiceCallFlag) {
					// ATTRIBUTE TYPE
					data[i++] = 0;
					data[i++] = 7;
					// ATTRIBUTE LENGTH
					data[i++] = 0;
					data[i++] = (byte) 1;
					// ATTRIBUTE VALUE
					data[i++] = (byte) 1;
				}

				// ATTRIBUTE TYPE
				data[i++] = 0;
				data[i++] = 11;
				// ATTRIBUTE LENGTH
				data[i++] = 0;
				data[i++] = (byte) 2;
				// ATTRIBUTE VALUE
				data[i++] = (byte) 56;
				data[i++] = (byte) 0;
				// token attribute with a two byte length
				data[i++] = 0;
				data[i++] = (byte) 9;
				data[i++] = (byte) ((sipProvider.tokenValue.length >> 8) & 0xFF);
				data[i++] = (byte) ((sipProvider.tokenValue.length) & 0xFF);
				for (int index = 0; index < sipProvider.tokenValue.length; index++) {
					data[i++] = sipProvider.tokenValue.getCharacterAt(index);
				}

				// The version attribute's type bytes are -112 (144 unsigned) and 17, followed by a
				// two-byte length and the version bytes.
				ByteArray appVersionClient = new ByteArray(SIPProvider.getVersion());
				data[i++] = (byte) -112;
				data[i++] = 17;
				data[i++] = (byte) ((appVersionClient.length >> 8) & 0xFF);
				data[i++] = (byte) ((appVersionClient.length) & 0xFF);
				for (int index = 0; index < appVersionClient.length; index++) {
					data[i++] = appVersionClient.getCharacterAt(index);
				}

				// i is the current position
				// 4 bytes of the header(Messagae Type and Length) are excluded
				individualTypeLength = (i - 4);
				// Attribute length
				data[2] = (byte) ((individualTypeLength >> 8) & 0xFF);
				data[3] = (byte) (individualTypeLength & 0xFF);
			} else if (signupPurpose == 101) {
				byte[] userName = DialerService.getUserNumber().getBytes();
				byte[] pinArray = number.getBytes();
				
				Log.d("Signup", "buildPacketForRegistrationVerification");
				i = 4;
				data[0] = 0;
				data[1] = 3;
				// ATTRIBUTE TYPE
				data[i++] = 0;
				data[i++] = 1;
				// ATTRIBUTE DATA LENGTH
				data[i++] = 0;
				data[i++] = (byte) userName.length;
				for (int y = 0; y < userName.length; y++) {
					data[i++] = userName[y];
				}

				// The nonce and digest attributes are only added once a nonce has come in a reply;
				// before that, only the user number is sent.
				if (!nonce.isEmpty()) {
					// ATTRIBUTE TYPE
					data[i++] = 0;
					data[i++] = 5;
					// ATTRIBUTE DATA LENGTH
					data[i++] = 0;
					data[i++] = (byte) nonce.length;

					for (int y = 0; y < nonce.length; y++) {
						data[i++] = nonce.getCharacterAt(y);
					}
					
					// create digest
					ByteArray digest = new ByteArray(100);
					ByteArray message = new ByteArray();
					message.append(nonce).append(DialerService.getUsername()).append(number);
					CryptoUtil.createDigest(digest, message);
					
					// ATTR_PWD_DIGEST
					data[i++] = 0;
					data[i++] = 6;
					// ATTRIBUTE DATA LENGTH
					data[i++] = 0;
					data[i++] = (byte) digest.length;

					for (int y = 0; y < digest.length; y++) {
						data[i++] = digest.getCharacterAt(y);
					}
				}
				// i is the current position
				// 4 bytes of the header(Messagae Type and Length) are excluded
				data[2] = (byte) ((i - 4) >> 8 & 0xFF);
				data[3] = (byte) (i - 4);
			} else if (signupPurpose == 102) {
				byte[] userName = DialerService.getUserNumber().getBytes();
				Log.d("Signup", "buildPacketForVoiceCall");
				// Fixed layout with no loop over attributes. The length is 4 plus the name length,
				// so a 12-byte user number gives 16 and i ends at 20.
				data[0] = 0;
				data[1] = 2;
				// MESSAGE LENGTH
				data[2] = 0;
				data[3] = (byte) (2 + 2 + userName.length);
				// ATTRIBUTE TYPE
				data[4] = 0;
				data[5] = 1;
				// ATTRIBUTE DATA LENGTH
				data[6] = 0;
				data[7] = (byte) userName.length;

				i = 8;
				for (int y = 0; y < userName.length; y++) {
					data[i++] = userName[y];
				}

			}

			Log.i("Signup", "Sending signup packet to : " + sipProvider.serverAddress
					+ " Data length: " + i);

			// Without a server address, nothing is sent and no error is raised.
			if (sipProvider.serverAddress != null) {
				Log.i("Signup", "Sending signup packet");
				DatagramPacket packet = new DatagramPacket(data, i);
				packet.setSocketAddress(sipProvider.serverAddress);
				sipProvider.sendPacket(packet);
			}
		} catch (Exception e) {
			System.out.println("error to send signup packet:" + e);
			return;
		}
	}

	/**
	 * Reads the type and length from the 4-byte header and hands the whole buffer to the handler
	 * for that type. Zero-length input and unlisted types are ignored, and types 6 and 28 are only
	 * logged. A type-4 reply reaches the attribute parser only when its header length is positive.
	 */
	public final void processSignupResponse(byte[] data, int dataLength) {
		Log.i("SignupManager", "Response processAutoSignUp, length: "
				+ dataLength);
		if (dataLength > 0) {

			// Check message type
			int messageType = ((data[0] & 0xFF) << 8)
					| (data[1] & 0xFF);
			int messageLength = ((data[2] & 0xFF) << 8)
					| (data[3] & 0xFF);
			Log.i("SignupManager", "processAutoSignUp: messageType: "
					+ messageType + " MessageLength: " + messageLength);
			logger.log("processAutoSignUp: messageType: "
					+ messageType + " MessageLength: " + messageLength);
			if (messageType == 4) {
				// User Registration response

				if (messageLength > 0) {
					processSignupAttributes(data);

				}
			} else if (messageType == 5) {
				// verification response
				processVerificationResponse(data);
			} else if (messageType == 6) {
				if (SIPProvider.DEBUG)
					Log.d("SignupManager",
							"processAutoSignUp: got ACK_MESSAGE_TYPE_PASSWORD_BY_CALL");
			} else if (messageType == 28) {
				// Regular Ack from server, do nothing
				Log.w("SignupMananger", "RESPONSE_TYPE_ACK");
			} else if (messageType == 34) {
				processContactSearchResponse(data);
			} else if (messageType == 36) {
				processMissingContactResponse(data);
			}

			else if (messageType == 38) {
				// Types 40 and 42 both go to the same block-list handler.
				profileHandler.onBlockResponse(data);
			}

			else if (messageType == 44) {
				profileHandler.onUnblockResponse(data);
			} else if (messageType == 40) {
				profileHandler.onBlockListResponse(data);
			} else if (messageType == 42) {
				profileHandler.onBlockListResponse(data);
			} else if (messageType == 46) {
				contactHandler.handleResponse(data);
			} else if (messageType == 48) {
				contactHandler.handleResponse(data);
			} else if (messageType == 97) {
				accountHandler.parse(data);
			}

			else if (messageType == 99) {

				accountHandler.parse(data);
			}else if (messageType == 111) {
				KeyRegistry.processIncomingKeyPacket(data);
			}else if(messageType == 113) {
				logger.log("got SET_PRIVACY_STATUS callback"); 
				// The kind of the last privacy request sent picks the handler: 0 is profile
				// privacy, 1 is status privacy, and any other value, including unset, runs both.
				int requestFor = AccountPrefs.getIntOrUnset("KEY_SENDING_CHANGE_REQUEST_FOR");
				logger.log("requestType = " + requestFor);
				if(requestFor == 0) {
					ProfilePrivacy.handlePrivacyCallback(data);
				} else if(requestFor == 1) {
					ProfileStatusPrivacy.handleProfileStatusPrivacyCallBack(data);
				} else {
					ProfilePrivacy.handlePrivacyCallback(data);
					ProfileStatusPrivacy.handleProfileStatusPrivacyCallBack(data);
				}
				
			}
		}
	}

	/**
	 * Unmasks encryptedPassword in place with two XOR passes, first with nonce bytes and then with
	 * phone bytes, each picked by index modulo a length. It then stores the phone with a "+"
	 * prefix and the result as TEMP_PIN. When no phone attribute arrived, the user-number bytes
	 * padded or cut to the phone buffer's backing-array length serve as the key. XOR undoes
	 * itself, so a second call on the same buffer would mask it again; it must run once per
	 * received password.
	 */
	private void savePhoneAndPin() {
		byte[] finalPhone = phoneNumber.isEmpty() ? Arrays.copyOf(DialerService.getUserNumber().getBytes(), phoneNumber.arr.length) : phoneNumber.arr;

		for (int i = 0; i < encryptedPassword.length; i++) {
			encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] & 255);
			encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] ^ nonce.arr[i % finalPhone.length]);
		}
		for (int i = 0; i < encryptedPassword.length; i++) {
			encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] & 255);
			encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] ^ finalPhone[i % nonce.length]);
		}

		String phoneStr = phoneNumber.toString();
		String pinStr = encryptedPassword.toString();
		// The phone is only saved when the reply supplied one; TEMP_PIN is always written.
		if (phoneStr != null && phoneStr.length() != 0) {
			UserSession.setPhoneNumber(phoneStr);
			dialerService.preferences.edit().putString("phone", "+" + phoneStr).commit();
		}
		dialerService.preferences.edit().putString("TEMP_PIN", pinStr).commit();
	}

	/**
	 * Walks the attributes after the header up to the smaller of the header length and the buffer
	 * size. It stops early if a 4-byte attribute header or a value would pass that limit.
	 * Recognised values fill locals or the shared nonce, phone and password buffers, and other
	 * types are skipped by their length. Afterwards, status 1 means success; any other status,
	 * including none, reports the error description or a generic "unsuccessful" broadcast.
	 */
	private void processSignupAttributes(byte[] data) {
		// Check length
		int length = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
		length = Math.min(length, data.length);
		int status = -1;

		String errorDescription = "";
		String welcomeMessage = "";
		String notificationUserName = "";
		ByteArray errorDescriptionBytes = new ByteArray(500);
		ByteArray welcomeMessageBytes = new ByteArray(500);
		ByteArray notificationUserNameBytes = new ByteArray(500);

		for (int i = 4; i < length;) {
			if (i + 4 > length) {
				break;
			}

			int type = ((data[i++] & 0xFF) << 8)
					+ (data[i++] & 0xFF);
			int lengthSub = ((data[i++] & 0xFF) << 8)
					+ (data[i++] & 0xFF);
			// For example, at i=8 with length 20 only 12 bytes remain, so a lengthSub of 13 ends
			// the walk.
			if (lengthSub > length - i) {
				break;
			}

			Log.d("SIPProvider", "processAutoSignUp: Attribute Type: " + type
					+ " Attribute Length: " + lengthSub);
			if (type == 3
					&& lengthSub > 0) {
				// The status is always read as two bytes, whatever lengthSub says.
				status = ((data[i++] & 0xFF) << 8)
						+ (data[i++] & 0xFF);
				
				Log.d("SIPProvider", "processAutoSignUp: got STATUS: " + status);
			} else if (type == 150
					&& lengthSub > 0) {
				// Get Welcome Message
				welcomeMessageBytes.append(data, i, lengthSub);
				i += lengthSub;
				welcomeMessage = welcomeMessageBytes.toString();
				Log.d("SIPProvider", "processAutoSignUp: got WELCOME_MESSAGE: "
						+ welcomeMessage);
			} else if (type == 154
					&& lengthSub > 0) {
				// Get Notification User Name Message
				notificationUserNameBytes.append(data, i, lengthSub);
				i += lengthSub;
				notificationUserName = notificationUserNameBytes.toString();
				Log.d("SIPProvider",
						"processAutoSignUp: got NOTIFICATION_USER_NAME: "
								+ notificationUserName);
			} else if (type == 25
					&& lengthSub > 0) {
				// Get Error Description
				errorDescriptionBytes.append(data, i, lengthSub);
				i += lengthSub;
				errorDescription = errorDescriptionBytes.toString();
				Log.d("SIPProvider",
						"processAutoSignUp: got ERROR_DESCRIPTION: "
								+ errorDescription);
			} else if (type == 151
					&& lengthSub > 0) {
				// User is IM Enabled or Disabled, status will be set
				int regisInstant = ((data[i++] & 0xFF) << 8)
						+ (data[i++] & 0xFF);

				// A value of 1 enables IM and anything else counts as disabled. The flag goes into
				// preferences, the config and a private file.
				dialerService.preferences.edit().putBoolean("IS_IM_ENABLED", regisInstant == 1).commit();
				boolean imDisabled = regisInstant != 1;
				dialerService.preferences.edit().putBoolean("is_singtel_user", imDisabled).commit();
				SIPProvider.getConfig().IM = !imDisabled;
				try {
					// Serialises the whole current config so the IM flag survives restarts; a
					// failure is only printed.
					ObjectOutputStream stream = new ObjectOutputStream(dialerService.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
					stream.writeObject(SIPProvider.getConfig());
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (imDisabled) {
					// Clear the stored subscriber lists
					DataHelper dataHelper = DataHelper.getInstance(dialerService);
					try {
						// The "1=1" clause deletes every row of both subscriber tables, and
						// observers of subscribersUri are then notified.
						dataHelper.writableDatabase.delete("subscriber_lookup_table", "1=1", null);
						dataHelper.writableDatabase.delete("subscriber", "1=1", null);
						dataHelper.appContext.getContentResolver()
								.notifyChange(DataHelper.subscribersUri, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
				// The extra tells dashboard listeners whether IM is now disabled.
				intent.putExtra("update_tabs", imDisabled);
				LocalBroadcastManager.getInstance(dialerService).sendBroadcast(intent);

				Log.d("SIPProvider",
						"processAutoSignUp: got IM_ENABLE: " + regisInstant);
			} else if (type == 152
					&& lengthSub > 0) {
				// User is file transfer enabled or disabled
				int fileTransEnabled = ((data[i++] & 0xFF) << 8)
						+ (data[i++] & 0xFF);
				SharedPreferences.Editor editor = dialerService.preferences.edit();
				// Only a value of exactly 1 enables file transfer.
				editor.putBoolean("IS_FILE_TRANSFER_ENABLED", fileTransEnabled == 1).commit();
				Log.d("SIPProvider",
						"processAutoSignUp: got FILE_TRANSFER_ENABLE: "
								+ fileTransEnabled);
			} else if (type == 5
					&& lengthSub > 0) {
				// Get Nonce (random key)
				nonce.reset();
				nonce.append(data, i, lengthSub);
				i += lengthSub;
				Log.d("SIPProvider", "processAutoSignUp: got PASSWORD_NONCE");
			} else if (type == 1
					&& lengthSub > 0) {
				// Get Phone Number (if present)
				phoneNumber.reset();
				phoneNumber.append(data, i, lengthSub);
				i += lengthSub;
				Log.d("SIPProvider", "processAutoSignUp: got PHONE_NUMBER: "
						+ phoneNumber.toString());
			} else if (type == 8
					&& lengthSub > 0) {
				// Get Enrypted password
				encryptedPassword.reset();
				encryptedPassword.append(data, i, lengthSub);
				i += lengthSub;
				Log.d("SIPProvider",
						"processAutoSignUp: got ENCRYPTED_PASSWORD");

			} else {
				i += lengthSub;
			}

		}

		// Send Broadcast about the data
		if (status == 1) {
			// Registration sucess
			if (!encryptedPassword.isEmpty()) {

				// Check for phone number if present
				savePhoneAndPin();
			}

			dialerService.onSignupSuccess();

			if (!welcomeMessageBytes.isEmpty()) {
				dialerService.showWelcomeMessage(welcomeMessage,
						notificationUserName);
			}
		} else {
			if (!errorDescriptionBytes.isEmpty())
				dialerService.onSignupFailed(errorDescription);
			else
				dialerService.sendSignupBroadcast("requesttype", "unsuccessful");
		}
	}

	/**
	 * Uses the same bounded attribute walk as processSignupAttributes. It clears encryptedPassword
	 * first, so a password from an earlier reply cannot trigger success. An error description and
	 * a password can both be present, in which case failure and then success are reported.
	 * signUpStatus is parsed but only logged.
	 */
	private void processVerificationResponse(byte[] data) {
		// Check length
		int length = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
		length = Math.min(length, data.length);

		int type;
		int lengthSub;
		int i = 4;
		int signUpStatus = -1;
		encryptedPassword.reset();
		ByteArray errorDescription = new ByteArray(500);

		while (i < length) {

			if (i + 4 > length) {
				break;
			}
			type = ((data[i++] & 0xFF) << 8) + (data[i++] & 0xFF);
			lengthSub = ((data[i++] & 0xFF) << 8)
					+ (data[i++] & 0xFF);
			if (lengthSub > length - i) {
				break;
			}

			if (SIPProvider.DEBUG) {
				Log.i("SIPProvider", "type: " + type + " lenght: " + lengthSub);
			}

			if (type == 3
					&& lengthSub > 0) {
				signUpStatus = ((data[i++] & 0xFF) << 8)
						+ (data[i++] & 0xFF);
				Log.d("SIPProvider",
						"processAutoSignUp: got SIGN_UP_STATUS: " + signUpStatus);
			} else if (type == 5
					&& lengthSub > 0) {
				// Get Nonce (random key)
				Log.d("SIPProvider", "processAutoSignUp: got PASSWORD_NONCE");
				// A nonce means the server accepted the request; the sms_ack broadcast goes out
				// before the nonce is stored.
				dialerService.sendSignupBroadcast("requesttype", "sms_ack");
				nonce.reset();
				nonce.append(data, i, lengthSub);
				i += lengthSub;
			} else if (type == 8
					&& lengthSub > 0) {
				// Get Enrypted password
				Log.d("SIPProvider",
						"processAutoSignUp: got ENCRYPTED_PASSWORD");
				encryptedPassword.reset();
				encryptedPassword.append(data, i, lengthSub);
				i += lengthSub;

			} else if (type == 1
					&& lengthSub > 0) {
				// Get Phone Number (if present)
				Log.d("SIPProvider", "processAutoSignUp: got PHONE_NUMBER");
				phoneNumber.reset();
				phoneNumber.append(data, i, lengthSub);
				i += lengthSub;
			} else if (type == 25
					&& lengthSub > 0) {
				// Get Error Description
				errorDescription.reset();
				errorDescription.append(data, i, lengthSub);
				i += lengthSub;
				Log.d("SIPProvider",
						"processAutoSignUp: got ERROR_DESCRIPTION: "
								+ errorDescription.toString());
			} else {
				i += lengthSub;
			}
		}

		if (!(errorDescription.isEmpty())) {
			dialerService.onSignupFailed(errorDescription.toString());
		}

		if (!encryptedPassword.isEmpty()) {
			// Encrpted password is present
			savePhoneAndPin();
			// Broadcast that user is registered
			dialerService.onSignupSuccess();
			// Once the pin is stored, SIP registration starts.
			sipProvider.startRegistration();

		}
	}

	/**
	 * Orders contacts by fullName using String.compareTo, which is case-sensitive, so "Zed" sorts
	 * before "adam". A null fullName would throw.
	 */
	Comparator<ContactEntry> contactComparator = new Comparator<ContactEntry>() {

		@Override
		public int compare(ContactEntry lhs, ContactEntry rhs) {
			String name1 = lhs.fullName;
			String name2 = rhs.fullName;
			return name1.compareTo(name2);

		}
	};

	/**
	 * Parses one numbered search-reply packet into ContactEntry objects and records its arrival.
	 * Attributes are gathered until both a phone and a name have been seen; an entry is then built
	 * and all fields reset. A designation, office or pin therefore belongs to an entry only if it
	 * came before the pair was completed. When no sequence attribute is present, the packet counts
	 * as packet 1.
	 */
	private void processContactSearchResponse(byte[] buffer) {

		// Check length
		int length = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
		length = Math.min(length, buffer.length);
		int packetNumber = 1;

		int type;
		int lengthSub;
		int i = 4;

		String phoneNumber = null;
		String name = null;
		String designation = null;
		String officeName = null;
		String actualPin = null;
		while (i < length) {

			if (i + 4 > length) {
				break;
			}
			type = ((buffer[i++] & 0xFF) << 8)
					+ (buffer[i++] & 0xFF);
			lengthSub = ((buffer[i++] & 0xFF) << 8)
					+ (buffer[i++] & 0xFF);
			if (lengthSub > length - i) {
				break;
			}

			Log.v("SignupManager", "attributeType: " + type
					+ " attributeLength: " + lengthSub);
			if (type == 23
					&& lengthSub > 0) {
				// Get total packet count
				int packetCount = ((buffer[i++] & 0xFF) << 8)
						+ (buffer[i++] & 0xFF);

				// The first total count fixes position and allocates flags once; later counts are
				// ignored while enabled stays true.
				if (!searchContacts.enabled) {
					searchContacts.position = packetCount;
					searchContacts.enabled = true;
					if (searchContacts.flags == null) {
						searchContacts.flags = new boolean[searchContacts.position];
					}
				}

				Log.v("SignupManager", "TOTAL PACKET COUNT: " + packetCount);
			}

			else if (type == 24
					&& lengthSub > 0) {
				// Get current packet sequence
				packetNumber = ((buffer[i++] & 0xFF) << 8)
						+ (buffer[i++] & 0xFF);
				// Keeps the highest sequence number seen so far.
				synchronized (searchContacts.lock) {
					if (searchContacts.selectedIndex < packetNumber) {
						searchContacts.selectedIndex = packetNumber;
					}
				}

				Log.v("SignupManager", "CURRENT PACKET SEQ: " + packetNumber);
			} else if (type == 1) {
				// Get Phone Number

				ByteArray phoneNumberByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				phoneNumber = phoneNumberByteArray.toString();
				Log.v("SignupManager", "PHONE_NUMBER: " + phoneNumber + " "
						+ (phoneNumber == null));

			} else if (type == 20) {
				// Get Name

				ByteArray nameByteArray = new ByteArray(buffer, i, lengthSub);
				i += lengthSub;
				name = nameByteArray.toString().trim();
				Log.v("SignupManager", "NAME: " + name + " "
						+ (name == null));

			} else if (type == 21) {
				// Get Department/Designation

				ByteArray designationByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				designation = designationByteArray.toString().trim();
				Log.v("SignupManager", "DESIGNATION: " + designation + " "
						+ (designation == null));

			} else if (type == 22) {
				// Get Office Name

				ByteArray officeNameByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				officeName = officeNameByteArray.toString();
				Log.v("SignupManager", "OFFICE_NAME: " + officeName + " "
						+ (officeName == null));

			} else if (type == 40) {
				// Get Actual pin

				ByteArray actualPinByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				actualPin = actualPinByteArray.toString();
				SignupManager.actualPins.add(actualPin);
				Log.v("SignupManager", "ACTUAL_PIN: " + actualPin + " "
						+ (actualPin == null));

			} else {
				i += lengthSub;
			}

			// Entries need a non-blank phone, must not already be in the list by ContactEntry
			// equality, and must not be the literal text "null".
			if (phoneNumber != null && name != null) {
				if (phoneNumber.trim().length() != 0) {

					ContactEntry entry = new ContactEntry("", phoneNumber,
							name, designation, officeName,
							actualPin, "", "");

					if (!searchContacts.contacts.contains(entry)
							&& !name.equals("null")
							&& !phoneNumber.equals("null")) {
						Log.v("SignupManager", "Creating search contactEntry");
						searchContacts.contacts.add(entry);

					}

					name = null;
					phoneNumber = null;
					designation = null;
					officeName = null;
					actualPin = null;
				}
			}
		}

		synchronized (searchContacts.lock) {
			// Position 0 means no total count has arrived, so this reply is treated as complete:
			// results are published and re-requests stop.
			if (searchContacts.position == 0) {
				if (SIPProvider.DEBUG)
					Log.d("Signup", "Creating contact from search result gcm");
				DirectorySearchContactSelectionFragment.searchResults
						.addAll(searchContacts.contacts);
				missingPacketTask.running = false;
				searchThread.interrupt();
			} else if (searchContacts.flags != null && packetNumber >= 1
					&& packetNumber <= searchContacts.flags.length) {
				if (!searchContacts.flags[packetNumber - 1]) {
					searchContacts.flags[packetNumber - 1] = true;
					Collections.sort(searchContacts.contacts, contactComparator);
					searchContacts.totalCount++;
					if (searchContacts.totalCount == searchContacts.position) {
						missingPacketTask.running = false;
						DirectorySearchContactSelectionFragment.searchResults
								.addAll(searchContacts.contacts);
					} else {
						missingPacketTask.running = true;
					}
					searchThread.interrupt();
				}
			}
		}
		// Sorted on every call, even when nothing was added.
		Collections.sort(
				DirectorySearchContactSelectionFragment.searchResults,
				contactComparator);

		// Listeners receive the search state after every packet, complete or not.
		Intent intent = new Intent("DIRECTORY_SEARCH_INTENT_FILTER");
		intent.putExtra("update_search_result", searchContacts);
		LocalBroadcastManager.getInstance(dialerService).sendBroadcast(intent);

	}

	/**
	 * Handles replies to missing-packet re-requests (message 35). It works like
	 * processContactSearchResponse but takes the sequence from attribute 33. It is ignored until a
	 * first search reply has enabled the search. Unlike the search parser, it builds an entry even
	 * when the phone is blank.
	 */
	private void processMissingContactResponse(byte[] buffer) {
		if (!searchContacts.enabled)
			return;
		// Check length
		int length = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
		length = Math.min(length, buffer.length);
		int packetNumber = 1;

		int type;
		int lengthSub;
		int i = 4;

		String phoneNumber = null;
		String name = null;
		String designation = null;
		String officeName = null;
		String actualPin = null;
		while (i < length) {

			if (i + 4 > length) {
				break;
			}
			type = ((buffer[i++] & 0xFF) << 8)
					+ (buffer[i++] & 0xFF);
			lengthSub = ((buffer[i++] & 0xFF) << 8)
					+ (buffer[i++] & 0xFF);
			if (lengthSub > length - i) {
				break;
			}
			Log.v("SignupManager", "attributeType: " + type
					+ " attributeLength: " + lengthSub);
			if (type == 33
					&& lengthSub > 0) {
				// Get missing packet sequence
				packetNumber = ((buffer[i++] & 0xFF) << 8)
						+ (buffer[i++] & 0xFF);
				synchronized (searchContacts.lock) {
					if (searchContacts.selectedIndex < packetNumber) {
						searchContacts.selectedIndex = packetNumber;
					}
				}

				Log.v("SignupManager", "Missing PACKET SEQ: " + packetNumber);
			}

			else if (type == 1) {
				// Get Phone Number

				ByteArray phoneNumberByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				phoneNumber = phoneNumberByteArray.toString();
				Log.v("SignupManager", "Missing PHONE_NUMBER: " + phoneNumber
						+ " " + (phoneNumber == null));

			} else if (type == 20) {
				// Get Name

				ByteArray nameByteArray = new ByteArray(buffer, i, lengthSub);
				i += lengthSub;
				name = nameByteArray.toString().trim();
				Log.v("SignupManager", "Missing NAME: " + name + " "
						+ (name == null));

			} else if (type == 21) {
				// Get Department/Designation

				ByteArray designationByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				designation = designationByteArray.toString().trim();
				Log.v("SignupManager", "Missing DESIGNATION: " + designation
						+ " " + (designation == null));

			} else if (type == 22) {
				// Get Office Name

				ByteArray officeNameByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				officeName = officeNameByteArray.toString();
				Log.v("SignupManager", "Missing OFFICE_NAME: " + officeName
						+ " " + (officeName == null));

			} else if (type == 40) {
				// Get Actual pin

				ByteArray actualPinByteArray = new ByteArray(buffer, i,
						lengthSub);
				i += lengthSub;
				actualPin = actualPinByteArray.toString();
				SignupManager.actualPins.add(actualPin);
				Log.v("SignupManager", "Missing ACTUAL_PIN: " + actualPin + " "
						+ (actualPin == null));

			} else {
				i += lengthSub;
			}

			if (phoneNumber != null && name != null) {
				ContactEntry entry = new ContactEntry("", phoneNumber, name,
						designation, officeName,
						actualPin, "", "");

				if (!searchContacts.contacts.contains(entry)
						&& !name.equals("null")
						&& !phoneNumber.equals("null")) {
					Log.v("SignupManager",
							"Creating missing search contactEntry");
					searchContacts.contacts.add(entry);
				}

				name = null;
				phoneNumber = null;
				designation = null;
				officeName = null;
				actualPin = null;
			}
		}

		synchronized (searchContacts.lock) {
			// Same completion rule as the search parser: each sequence number is counted once, and
			// reaching position publishes the results.
			if (searchContacts.position == 0) {
				DirectorySearchContactSelectionFragment.searchResults
						.addAll(searchContacts.contacts);
				missingPacketTask.running = false;
				searchThread.interrupt();
			} else if (searchContacts.flags != null && packetNumber >= 1
					&& packetNumber <= searchContacts.flags.length) {
				if (!searchContacts.flags[packetNumber - 1]) {
					searchContacts.flags[packetNumber - 1] = true;
					Collections.sort(searchContacts.contacts, contactComparator);
					searchContacts.totalCount++;
					if (searchContacts.totalCount == searchContacts.position) {
						missingPacketTask.running = false;
						DirectorySearchContactSelectionFragment.searchResults
								.addAll(searchContacts.contacts);
					} else {
						missingPacketTask.running = true;
					}
					searchThread.interrupt();
				}
			}
		}

		Collections.sort(
				DirectorySearchContactSelectionFragment.searchResults,
				contactComparator);

		Intent intent = new Intent("DIRECTORY_SEARCH_INTENT_FILTER");
		intent.putExtra("update_search_result", searchContacts);
		LocalBroadcastManager.getInstance(dialerService).sendBroadcast(intent);

	}

	/**
	 * Writes a search request of message type 33 with an optional attribute 20 holding the query.
	 * Unlike the sign-up packets, the header length includes the 4 header bytes. For example,
	 * query "ann" gives 4+4+3=11, so data[3]=11 and 11 is returned. An empty query yields a 4-byte
	 * packet, and the query's byte length must stay below 256.
	 */
	public static int buildSearchContactPacket(byte[] data, String number) {
		data[0] = 0;
		data[1] = 33;

		int contentLength = 0;
		int i = 4;
		int j;
		if (number.length() > 0) {
			// ATTRIBUTE TYPE_LSB_COMPLETE_NAME
			data[i++] = 0;
			data[i++] = 20;
			// ATTRIBUTE DATA LENGTH
			byte[] numberArray = number.getBytes();
			data[i++] = 0;
			data[i++] = (byte) (numberArray.length);
			for (j = 0; j < numberArray.length; j++) {
				data[i++] = numberArray[j];
			}
		}

		// i is the current position
		contentLength = i; // 4 bytes of the header(Message Type and Length) are
		// included
		data[2] = (byte) ((contentLength >> 8) & 0xFF);
		data[3] = (byte) (contentLength);

		return contentLength;
	}

	/**
	 * Writes a re-request of message type 35: the query as attribute 20, then attribute 33 with
	 * the two-byte packet number. For query "ann" and packet 2, the length is 11+6=17, counting
	 * the header.
	 */
	public static int buildMissingPacketRequest(byte[] data, String number,
			int packetNumber) {
		data[0] = 0;
		data[1] = 35;

		int contentLength = 0;
		int i = 4;
		int j;
		if (number.length() > 0) {
			// ATTRIBUTE TYPE_LSB_COMPLETE_NAME
			data[i++] = 0;
			data[i++] = 20;
			// ATTRIBUTE DATA LENGTH
			byte[] numberArray = number.getBytes();
			data[i++] = 0;
			data[i++] = (byte) (numberArray.length);
			for (j = 0; j < numberArray.length; j++) {
				data[i++] = numberArray[j];
			}
		}

		// ATTRIBUTE TYPE_LSB_MISSING_CONTACT_PACKET_SEQ
		data[i++] = 0;
		data[i++] = 33;

		// TLV_LENGTH
		data[i++] = 0;
		data[i++] = 2;

		data[i++] = (byte) ((packetNumber >> 8) & 0xFF);
		data[i++] = (byte) (packetNumber);

		contentLength = i; // 4 bytes of the header(Message Type and Length) are
		// included
		data[2] = (byte) ((contentLength >> 8) & 0xFF);
		data[3] = (byte) (contentLength);
		return contentLength;
	}

	/**
	 * One runnable per search; constructing it makes it current by overwriting searchRequestId.
	 * Each round waits 5 seconds, then either re-requests missing packets or resends the whole
	 * search. Rounds stop when running is cleared, the task is superseded, or five counted rounds
	 * have passed.
	 */
	public final class MissingPacketRequestTask implements Runnable {
		public boolean running = true;
		long requestId;

		public MissingPacketRequestTask(long threadId) {
			requestId = threadId;
			searchRequestId = threadId;
		}

		@Override
		public void run() {
			// Sets running back to true at start, so a false written before the thread starts is
			// overwritten.
			running = true;
			boolean send = true;
			int count = 0;
			while (send && count < 5 && running) {
				try {
					Thread.sleep(5 * 1000);
				} catch (Exception e) {

				}
				try {
					if (requestId == searchRequestId) {
						// flags stays null until a reply with a total count arrives; until then,
						// the whole query is resent while the network is up, and the loop stops
						// once it is not.
						if (searchContacts.flags != null) {
							Log.v("MissingContactPackets", "Got response");
							ArrayList<Integer> f = new ArrayList<Integer>();
							boolean missing = false;
							boolean find = true;
							// A packet is missing when it has not arrived yet
							for (int i = (searchContacts.position - 1); i >= 0; i--) {

								if (searchContacts.flags[i]) {
									find = true;
								}
								if (!searchContacts.flags[i] && find) {
									missing = true;
									f.add(i + 1);
								}
							}

							if (f.size() > 0) {
								Log.v("MissingContactPackets",
										"Got some missing packets : " + f.size());
								for (int index : f) {
									try {
										// Re-requests are spaced 20 ms apart.
										Thread.sleep(20);
									} catch (Exception e) {

									}

									String number = searchPhoneNumber;
									try {

										Log.v("searchContactFlag",
												"sending missing makeRequest for "
														+ index
														+ " Total packet "
														+ searchContacts.position);
										byte[] data = new byte[1000];
										int length = buildMissingPacketRequest(
												data, number, index);
										DatagramPacket datagramPacket = new DatagramPacket(
												data, length);
										datagramPacket
												.setSocketAddress(sipProvider.serverAddress);
										sipProvider.sendPacket(datagramPacket);
									} catch (Exception e) {
										e.printStackTrace();
									}
									Log.v("MissingContactPackets",
											"sending missing packet request for : "
													+ index);
								}
								// Only rounds that found missing packets count toward the
								// five-round limit.
								if (missing) {
									count++;
									send = true;
								} else {
									send = false;
								}
							}
						} else {
							Log.v("MissingContactPackets",
									"Did not got response yet");
							count++;
							if (NumberFormatter.isNetworkAvailable(dialerService)) {
								Log.v("MissingContactPackets",
										"Sending Search contact request again");
								send = true;
								byte[] data = new byte[1000];
								int length = buildSearchContactPacket(data,
										searchPhoneNumber);
								DatagramPacket datagramPacket = new DatagramPacket(
										data, length);
								datagramPacket.setSocketAddress(sipProvider.serverAddress);
								sipProvider.sendPacket(datagramPacket);
							} else {

								break;
							}
						}
					} else {
						// A newer search has replaced this task, so it stops without further
						// requests.
						send = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The final broadcast is sent only if no parser stopped the task and it is still
			// current, so listeners get the partial results once retries run out.
			if (running && (requestId == searchRequestId)) {

				Intent intent = new Intent("DIRECTORY_SEARCH_INTENT_FILTER");
				intent.putExtra("update_search_result", searchContacts);
				LocalBroadcastManager.getInstance(dialerService).sendBroadcast(intent);
			}
		}
	}

}
