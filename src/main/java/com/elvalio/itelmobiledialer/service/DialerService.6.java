package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.az.teleport.R;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.listener.FileApiListener;
import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.call.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.DialerSettings;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.remote.ImageDownloader;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.e2eencryption.RelayEndpoint;
import com.elvalio.itelmobiledialer.ims.ImsContactChecker;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.ims.PendingCallStore;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.model.ResponseSdpInfo;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.FileMessageParser;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.PopupNotification;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DialerService extends Service implements ProfileImageHelper.ImageUpdateCallback,
		ProfileImageHelper.ProfileUpdateCallback, ProfileImageHelper.StringPairCallback,
		ProfileImageHelper.ErrorPairCallback {
	public static DialerService instance;
	public static boolean foreground;
	public static volatile SIPProvider sipProvider;
	public static boolean isInCall;
	public static boolean isCallEnded;
	public static boolean isCallActive;
	public static Object lock;
	public ArrayList<String> fileList = new ArrayList<>();

	public StunInfo stunInfo;


	public String statusMessage;


	public ArrayList<String> pendingNumbers = new ArrayList<>();


	public SharedPreferences preferences;

	DebugLogger messageLogger = new DebugLogger("messageQuote");

	public AppSettings notificationHelper;
	androidx.b.a_2<String, NotificationEntry> notificationMap;
	private RingtoneDefaults connectivityHelper;

	/**
	 * Every component receives the provider before start(), so none of them sees a null provider
	 * once traffic begins. An existing provider is reused rather than created again.
	 */
	public final class SipInitRunnable implements Runnable {


		@Override
		public void run() {
			if (sipProvider == null)
				sipProvider = SIPProvider.init(DialerService.this);
			// If group info was never fetched, a reload event is raised here. requestGroupInfo
			// sets this flag once its requests are sent.
			if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")) {
				EventBroadcaster.sendEvent("TYPE_FORCE_LOAD_GROUP_INFO");
			}
			KeyPacketSender.provider = sipProvider;
			callProcessor.sipProvider = sipProvider;
			ActiveSessionHolder.getInstance().sipProvider = sipProvider;
			MessageNotifier.getInstance().sipProvider = sipProvider;
			sipProvider.messageDispatcher.processor = callProcessor;
			MessageFileHelper.sipProvider = sipProvider;
			sipProvider.start();
		}
	}

	// Tracks GSM calls so that an answered SIP call knows when it is interrupted.
	final class CallStateListener extends PhoneStateListener {
		private CallStateListener() {
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			AppLog.e(state + " " + incomingNumber);

			// Ringing counts as in a call too; only IDLE clears the flag.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				isInCall = false;
			} else {
				isInCall = true;
			}

			// The interruption flag changes only while a SIP call is answered (200 OK). Going
			// off-hook sets it and returning to idle clears it.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK
					&& sipProvider != null) {
				if (SIPProvider.callState == CallState._200_OK) {
					SIPProvider.gsmCallInterrupted = true;
				}
			}
			if (state == TelephonyManager.CALL_STATE_IDLE
					&& sipProvider != null) {
				if (SIPProvider.callState == CallState._200_OK) {
					SIPProvider.gsmCallInterrupted = false;
				}
			}
		}
	}

	public final void setInfo(ResponseSdpInfo responseSDPInfo) {
		Log.i("setInfo", "StartTime: " + System.currentTimeMillis());

		// The SDP goes to the call screen and into remoteSdp only when it is non-empty and AppRTC
		// video is enabled; otherwise nothing is sent.
		if(responseSDPInfo != null && responseSDPInfo.sdp != null && responseSDPInfo.sdp.length > 0){
			if(SIPProvider.getInstance().isAppRTCVideoEnabled()){
				Log.e("Pias", "Dialer Service "+responseSDPInfo.sdp.toString());
				Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
				intent.putExtra("apprtc.SDP", responseSDPInfo.sdp.toString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				DialerSettings.getInstance().remoteSdp = responseSDPInfo.sdp.toString();
			}
		}

		Log.i("setInfo", "EndTime: " + System.currentTimeMillis());
	}

	public final class LocalBinder extends Binder {
		static DialerService getService() {
			return DialerService.instance;
		}
	}

	public final void changeP2PInfo(String number, String iceCandidate) {
		Log.i("DialerService", "CallRTCClient changeP2PInfo: number: " + number + " info: " + iceCandidate);
		// Until the RTC client is ready, candidates are held in pendingIceCandidates instead of
		// being broadcast.
		if (DialerSettings.rtcClientReady) {
			Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
			intent.putExtra("apprtc.ICE_CANDIDATE", iceCandidate);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else
			DialerSettings.pendingIceCandidates.add(iceCandidate);
	}

	public final void saveMessage(Message message, String msgOriginator) {
		// A message with edit count -1 is never stored.
		if (message.getEditCount() == -1) {
			return;
		}
		String content;
		Cursor messageCursor = null;
		MessageEntry entry = new MessageEntry();
		messageLogger.log(message.dump());
		entry.content = msgOriginator;
		entry.number = message.getUser();
		entry.time = message.getTimeStamp();
		entry.deliveryStatus = 0;
		entry.readStatus = 0;
		entry.sendStatus = -1;
		entry.callId = message.getCallID();
		entry.groupId = message.getGroupId();
		entry.editCount = message.getEditCount();
		entry.e2e = message.getE2E();
		entry.ocid = message.getOcid();
		entry.qcid = message.getQcid();
		entry.burnTimerMillis = message.getBurnTimerMillis();
		// The quote text comes from the stored message whose ocid equals this qcid. If that
		// message is missing or empty, the original text carried in the message is used. Without a
		// qcid the quote is an empty string.
		if (!TextUtils.isEmpty(message.getQcid())) {
			messageCursor = MessageStore.messageQuery.getMessagesByOcid(message.getQcid());
			content = "";
			if (messageCursor != null && messageCursor.moveToFirst()) {
				content = messageCursor.getString(messageCursor.getColumnIndex("content"));
			}
			if (!TextUtils.isEmpty(content)) {
				entry.quotedContent = NumberFormatter.formatText(content);
			} else {
				entry.quotedContent = message.getOrgmessage().toString();
			}
		} else {
			entry.quotedContent = "";
		}
		if (!TextUtils.isEmpty(entry.qcid)) {
			messageCursor = MessageStore.messageQuery.getMessagesByCaller(entry.qcid);
			if (messageCursor != null && messageCursor.moveToFirst()) {
				entry.quotedFilePath = new com.elvalio.itelmobiledialer.model.Message(messageCursor).filePath;
			} else {
				// Used only when the quoted message has no local row. The file name is taken from
				// the quoted text and lowercased. A download starts only if that name stays inside
				// the profile image directory; otherwise the quoted path is left empty.
				if (entry.quotedContent.contains("sendFILE:{{{")) {
					entry.quotedFilePath = FileMessageParser.getFileName(entry.quotedContent);
					File directory = new File(ProfileImageHelper.getDirectory(), "");
					File file = new File(ProfileImageHelper.getDirectory(), entry.quotedFilePath.toLowerCase());
					if (isInsideDirectory(directory, file)) {
						UserSession.getUsername();
						UserSession.getPassword();
						FailedMessageHandler.download(entry.quotedFilePath, file, entry.qcid, TextUtils.isEmpty(message.getGroupId()) ? false : true, this, this, false, 1);
						// The entry stores the path the download will write to, so the row can
						// point at the file before it arrives.
						entry.quotedFilePath = file.getAbsolutePath();
					} else {
						entry.quotedFilePath = "";
					}
				}
			}
		}
		entry.originator = message.getMsgOriginator();
		if (!TextUtils.isEmpty(message.getFilePath()))
			entry.filePath = message.getFilePath();
		// A long multipart message keeps its text in a file. When that file yields non-empty text,
		// it replaces both content and fullContent; otherwise the originator string set above
		// remains.
		if (message.isMultipartLong() && !TextUtils.isEmpty(entry.filePath)) {
			String decodedListId = MessageFileHelper.readMultipartContent(entry.filePath);
			if (!TextUtils.isEmpty(decodedListId)) {
				entry.content = decodedListId;
				entry.fullContent = decodedListId;
			}
		}
		// A non-empty group id sends the row to the group table, and an empty one to the
		// one-to-one table.
		if (message.getGroupId().length() != 0) {
			DataHelper.getInstance(DialerService.instance).insertGroupMessage(entry);
		} else
			DataHelper.getInstance(DialerService.instance).insertMessage(entry);
	}

	/**
	 * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
	 * comparing. For example, with base /d/img, the file /d/img/../x.png becomes /d/x.png and is
	 * rejected. The separator is appended so that a sibling such as /d/imgs/a.png does not match
	 * the prefix /d/img. The base itself never matches, and any IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public final void showToast(String message) {
		Toast.makeText(DialerService.this, message, Toast.LENGTH_SHORT).show();
	}

	private void showAlertDialog(String message) {
		Intent alertIntent = new Intent(this, AlertDialogActivity.class);
		alertIntent.putExtra("message", message);
		alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(alertIntent);
	}

	public final void updateInfo(String status) {
		sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_info", status);
	}

	public final void updateCallNumber(String number) {
		sendDialerBroadcast("update_number", number);
	}

	public final void updateDisplayStatus(String availability) {
		Log.i("DialerService", "updateDisplayStatus: " + availability);
		sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", availability);
	}

	public final void updateRegistrationImage(boolean success) {
		Log.i("DialerService", "updateRegistrationImage: " + success);
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(
				"com.elvalio.itelmobiledialer.message.update_registration_image",
				success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void resetNumber() {
		sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", "");
	}

	public final void startRinging(final String callID) {
		RingtoneDefaults ringer = this.connectivityHelper;
		// The static isRinging guard makes a second call while ringing do nothing; it is cleared
		// only in stopRinging.
		if (!RingtoneDefaults.isRinging) {
			RingtoneDefaults.isRinging = true;
			// With A2DP audio active the mode is set to NORMAL before ringing; otherwise it is set
			// to RINGTONE.
			if (ringer.audioManager.isBluetoothA2dpOn()) {
				Log.d("BluetoothTest", "isBluetoothA2dpOn: true : before ringing Setting audio mode to MODE_NORMAL ");
				ringer.audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				ringer.audioManager.setMode(AudioManager.MODE_RINGTONE);
			}
			Uri defaultUri = Uri.parse(AccountPrefs.getString("RINGTONE_URI", RingtoneDefaults.getDefaultRingtoneUri()));
			// a ringtone set for this number takes precedence over the general one
			Uri ringtoneUri = AccountPrefs.getString(callID + "RINGTONE_URI", "").length() != 0
					? Uri.parse(AccountPrefs.getString(callID + "RINGTONE_URI", RingtoneDefaults.getDefaultRingtoneUri())) : defaultUri;
			ringer.ringtone = RingtoneManager.getRingtone(ringer.context, ringtoneUri);
			ringer.handler.post(ringer.ringRunnable);
			// Vibration needs both the global and the per-number setting to be non-zero, each
			// defaulting to 1. A per-number value of -1 means unset, so the global pattern is
			// used. Repeat index 0 loops the pattern until cancel() in stopRinging.
			if (PrefsStore.getInt("VIBRATION_IN_CALL", 1) != 0
					&& PrefsStore.getInt(callID + "VIBRATION_IN_CALL", 1) != 0) {
				if (PrefsStore.getInt(callID + "VIBRATION_IN_CALL", -1) == -1) {
					ringer.vibrator.vibrate(RingtoneDefaults.getVibrationPattern(PrefsStore.getInt("VIBRATION_IN_CALL", 1)), 0);
				} else {
					ringer.vibrator.vibrate(RingtoneDefaults.getVibrationPattern(PrefsStore.getInt(callID + "VIBRATION_IN_CALL", 1)), 0);
				}
			}
			ringer.audioManager.setSpeakerphoneOn(true);
		}
	}

	public final void stopRinging(boolean isOld) {
		RingtoneDefaults defaults = this.connectivityHelper;
		defaults.audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
		// The isOld path moves the audio into communication mode on API 11 and above. The other
		// path restores the mode saved as previousMode.
		if (isOld) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				defaults.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			defaults.audioManager.setMode(defaults.previousMode);
		}
		RingtoneDefaults.isRinging = false;
		// Speakerphone, forced on for ringing, is turned off only when the user has not switched
		// it on in the call screen.
		if (!CallFrameGUIActivity.isSpeakerOn) {
			defaults.audioManager.setSpeakerphoneOn(false);
		}
		defaults.vibrator.cancel();
		if (defaults.ringtone != null) {
			defaults.ringtone.stop();
			defaults.ringtone = null;
		}
		// Removing the posted ring runnable stops ringing from resuming after stop.
		if (defaults.handler != null) {
			defaults.handler.removeCallbacks(defaults.ringRunnable);
		}
	}

	public final void updateBalance(String balance, SIPProvider.BalanceSource source) {
		// Balance reports from any source other than these three are dropped without storing or
		// broadcasting.
		if (!(source.equals(SIPProvider.BalanceSource.BALANCE_SERVER)
				|| source.equals(SIPProvider.BalanceSource.OTHERS)
				|| source.equals(SIPProvider.BalanceSource.ITEL_SWITCH))) {
			return;
		}
		UserSession.setBalance(balance);
		Log.w("DailerService", "Balance: " + balance + "Source: " + source);
		sendDialpadBroadcast(
				"com.elvalio.itelmobiledialer.message.update_balance",
				balance);
	}

	public final void updateNumber(String number) {
		sendDialpadBroadcast(
				"com.elvalio.itelmobiledialer.message.update_number",
				number);
	}

	public final void setStatusMessage(String message) {
		statusMessage = message;
	}

	public final void updateOperatorWebsite() {
		sendDialpadBroadcast(
				"com.elvalio.itelmobiledialer.message.update_operator_website",
				"");
	}

	public final void requestOperator() {
		sendSplashBroadcast("get_operator", "");
	}

	public final void displayRate(final String message) {
		sendDialerBroadcast("display_rate_during_call", message);
	}

	public final void displayPackage(final String message) {
		sendDialerBroadcast("display_package_during_call", message);
	}

	public final void displayStatus(final String message, String o) {
		sendDialerBroadcast("display_status", o);
		// Status goes out twice: once alone for the current call screen, and once paired with its
		// call id.
		sendCallIdUpdate("display_status_callid", new String[] { message, o });
	}

	public final void displayDuration(String callid, String duration) {
		sendDialerBroadcast("display_duration", duration);
		sendCallIdUpdate("display_duration_callid", new String[] { callid, duration });
	}

	public static String getUsername() {
		return UserSession.getUsername();
	}

	public static String getUserNumber() {
		return UserSession.getUsername();
	}

	public static String getPassword() {
		return UserSession.getPassword();
	}

	public static String getBalance() {
		return UserSession.getBalance();
	}

	public final void sendDialpadBroadcast(String tag, String message) {
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(tag, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void sendDialerBroadcast(String tag, String message) {
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra(tag, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void addImContact(String num) {
		// Empty numbers, the user's own number and IM-disabled sessions are skipped. Keys are
		// exchanged only in e2e mode 1.
		if (num.length() > 0 && !num.equals(getUserNumber()) && SIPProvider.getInstance().IM) {
			DataHelper.getInstance(DialerService.instance).addContact(num);
			if (NumberFormatter.getE2eMode() == 1) {
				RelayEndpoint.exchangeKeys(this, num);
			}
		}
	}

	private void sendProgress(String callId, String progress) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.progressintent");
		intent.putExtra("CALLER_ID", callId);
		intent.putExtra("PROGRESS", progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendMessageBroadcast(String extra, String content) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra(extra, content);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void onSignupSuccess() {
		// The pin saved as TEMP_PIN during signup becomes the account pin. The stores are
		// initialised after the success broadcast.
		UserSession.setPin(preferences.getString("TEMP_PIN", ""));
		sendSignupBroadcast("requesttype", "success");
		AccountPrefs.init(getApplicationContext());
		PendingCallStore.init(getApplicationContext());
		PrefsStore.init(getApplicationContext());
		AppDatabase.init(getApplicationContext());
		DataHelper.getInstance(getApplicationContext());
	}

	public static void requestGroupInfo(ArrayList<String> numbers) {
		// Without a provider nothing is requested and the flag stays unset, so the group info
		// reload is raised again when SIP starts.
		if (sipProvider == null) {
			return;
		}
		for (String number : numbers) {
			sipProvider.fetchGroupInfo(number, NumberFormatter.getE2eMode());
		}
		SettingsStore.setFlag("IS_GROUP_INFO_UPDATED");
	}

	public final void onSignupFailed(String message) {
		sendSignupBroadcast("failed", message);
	}

	public final void sendSignupBroadcast(String tag, String message) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
		intent.putExtra(tag, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendSplashBroadcast(String tag, String message) {
		Intent intent = new Intent("splash_intent");
		intent.putExtra(tag, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	public final String getAccessKey() {
		return preferences.getString("access", "");
	}

	public final String getOperatorCode() {
		return preferences.getString("op_code", "");
	}

	public final String getGcmRegistrationId() {
		return preferences.getString("gcm_registration_id", "");
	}

	public final boolean isDialerOpen() {
		return preferences.getBoolean("DIALER_OPEN", true);
	}

	public void showNotification(String number, String message, String clid) {

		// A one-to-one notification is cleared and skipped when the open chat is this number with
		// no group id. A group notification is skipped when that group is open.
		if (MessageFragment.isOpen && clid.length() == 0 && number.equalsIgnoreCase(MessageFragment.currentNumber)) {
			MessageNotifier.getInstance().clearNotification(number);
			return;
		}
		if (MessageFragmentGroup.isOpen && clid.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
			MessageNotifier.getInstance().clearNotification(clid);
			return;
		}

		String notiMsg = message;
		if (message.startsWith("sticker:{{") && message.endsWith("}}"))
			notiMsg = "You have received a sticker";
		else
			if (ImsContactChecker.isLocationRequest(message))
				notiMsg = getString(R.string.youHaveReceivedLocationRequest);
			else if(message.startsWith("location:{{") && message.endsWith("}}"))
				notiMsg = getString(R.string.you_have_received_location_tap_to_see_it);
			else{
				if(message.startsWith("sendFILE:{{{")){
					// Zipped plain-text file messages return here and produce no notification.
					if(message.contains("{{text/plain}},zipped{{true}}"))
						return;
					else
						notiMsg = getString(R.string.you_have_received_file_tap_to_see_it);
				}else if(message.startsWith("contact:{{") && message.endsWith("}}"))
					notiMsg = getString(R.string.contactInfoReceived);
				else if(message.contains("_:::*:::_")){
					// For text containing the marker, only the part before it is shown, followed
					// by an apostrophe.
					int index=message.indexOf("_:::*:::_");
					notiMsg = message.substring(0, index)+"'";
				}
			}

		Log.w("NotificationTest", "Current Count: " +
				MessageNotifier.getInstance().notificationList.size() + " call id:  " + (String) null);

		// The entry key is the group id for group messages and the number otherwise. The sender
		// number is kept as the second field only for groups.
		MessageNotifier.getInstance().notificationList.add(new NotificationEntry(notiMsg, null, TextUtils.isEmpty(clid) ? number : clid,
				TextUtils.isEmpty(clid) ? "" : number, !TextUtils.isEmpty(clid)));

		Log.i("DialerService", "ShowNotification - number: " + number + " message: " + notiMsg);
		notificationHelper = AppSettings.getInstance(this);

		if (notificationMap.containsKey(null))
			return;

		notificationHelper.showMessageNotification(number, MessageNotifier.getInstance().notificationList, clid);

		notificationMap.put(null, new NotificationEntry(
				notiMsg, null, TextUtils.isEmpty(clid) ? number : clid, TextUtils.isEmpty(clid) ? "" : number,
				!TextUtils.isEmpty(clid)));
		if (preferences != null) {
			boolean showPopUpNoti = PrefsStore.getBoolean("POPUP_NOTIFICATION",
					true);
			if (showPopUpNoti && !PopupNotification.isActive()) {
				PopupNotification.show();

			}

		}
	}

	public final void updateRateDuration(String arg) {
		sendDialpadBroadcast("rate_duration", arg);
		// The rate and duration text is sent to both the dialpad and rate receivers.
		Intent intent = new Intent("rate_intent");
		intent.putExtra("rate_duration", arg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	public final void setAccessKey(String key) {
		// The access key is written only while none is stored; commit() writes synchronously.
		if (getAccessKey().length() == 0) {
			preferences.edit().putString("access", key).commit();
		}
	}

	public final void downloadProfilePicture(String hash) {
		// A hash equal to the stored one means the picture is current. fileList, keyed by
		// username, blocks a second download while one is in flight.
		if (!hash.equals(preferences.getString("mypichash", ""))) {
			if (fileList.contains(getUsername())) {
				return;
			}
			Log.i("DialerService", "in downloading pro pic");
			fileList.add(getUsername());
			ProfileImageHelper profileHelper = new ProfileImageHelper(this);
			ImageDownloader.download(this, null, new FileApiListener() {
				@Override
				public void onCode(int arg0) {

				}

				@Override
				public void onError(FileApiError arg0) {
					// Error and success both release the guard and record the hash, so a failed
					// download is not retried for the same hash.
					fileList.remove(getUsername());
					try {
						preferences.edit().putString("mypichash", hash).apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onMessage(String arg0) {
					profileHelper.updateImage((String) null);
					fileList.remove(getUsername());
					try {
						preferences.edit().putString("mypichash", hash).apply();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}
	}



}
