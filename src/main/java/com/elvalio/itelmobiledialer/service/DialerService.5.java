package com.elvalio.itelmobiledialer.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.DisplayNames;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.ContactRecord;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.DialerSettings;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver;
import com.elvalio.itelmobiledialer.ims.Burner;
import com.elvalio.itelmobiledialer.ims.ImsContactChecker;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.ims.messages.retry.RetryScheduler;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.permissions.PermissionOverlayActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.permissions.checkers.PermissionChecker;
import com.elvalio.itelmobiledialer.permissions.extras.OverlayType;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.FileMessageParser;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.LocationRequester;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.LocationRequestReader;
import com.elvalio.itelmobiledialer.xdatabase.MessageQuery;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

public class DialerService extends Service
		implements ProfileImageHelper.ImageUpdateCallback, ProfileImageHelper.StringPairCallback,
		ProfileImageHelper.ProfileUpdateCallback, ProfileImageHelper.ErrorPairCallback {
	/**
	 * Ids of file messages that have already been picked up for download, so
	 * that repeated deliveries of the same file message are not downloaded
	 * again.
	 */
	private ArrayList<String> fileMessageIds;
	
	AudioManager audioManager;
	private ContactRecord entryStore = new ContactRecord();
	public static boolean autoRegistering;

	
	DebugLogger messageLogger = new DebugLogger("messageQuote");

	private final class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			AppLog.log(state + " " + incomingNumber);

			// Both ringing and off-hook count as being in a call.
			if (state == TelephonyManager.CALL_STATE_IDLE)
				isInCall = false;
			else
				isInCall = true;

			// The SIP in-call flag is only changed while a SIP call is in the 200 OK state.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null && SIPProvider.callState == CallState._200_OK)
				SIPProvider.inCall = true;
			else if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null && SIPProvider.callState == CallState._200_OK)
				SIPProvider.inCall = false;

		}// onCallStateChanged
	}// PhoneStateListener

	/**
	 * Returns the static instance, which is null until it has been set.
	 */
	public final class LocalBinder extends Binder {
		static DialerService getService() {
			// Return this instance so clients can call public methods
			return instance;
		}
	}

	/**
	 * Keeps the session with the given id and stops the media of every other session, then
	 * broadcasts the pending numbers as display names.
	 */
	public final void endOtherCalls(String sessionId) {
		SessionRegistry sr = SessionRegistry.peekInstance();

		Enumeration<String> ids = sr.sessions.keys();
		String toBeRemovedCallId = "";
		for (String id : Collections.list(ids)) {
			CallSession session = sr.sessions.get(id);
			if (id.equals(sessionId)) {
				session.rtp.active = false;
				session.ready = true;
			} else {
				session.rtp.stop();
				toBeRemovedCallId = id;
			}
		}

		sr.remove(toBeRemovedCallId);
		String[] liveNumbers = pendingNumbers.toArray(new String[0]);
		for (int i = 0; i < liveNumbers.length; i++) {
			liveNumbers[i] = DisplayNames.resolveDisplayName(liveNumbers[i]);
		}
		Intent i = new Intent("com.elvalio.dialer.broadcastfromdialer");
		i.putExtra("conference_started", liveNumbers);
		i.putExtra("callid", sessionId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}


	private void placeCallThrough(final String number) {

		// Does nothing unless call-through is enabled.
		if (!stunInfo.CALLTHROUGH)
			return;

		entryStore.text = number;
		entryStore.timestamp = System.currentTimeMillis();
		entryStore.priority = 3;
		
		isOutgoingCall = true;
		isCallBlocked = false;

		final Intent saveIntent = new Intent(Intent.ACTION_CALL);
		saveIntent.setData(Uri.parse("tel:" + PhoneNumberFormatter.format(number, preferences)));
		// The outgoing-call broadcast goes out before the dial activity starts, which happens 300
		// ms later.
		sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
		saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(saveIntent);
			}
		}, 300);
	}


	/**
	 * Stopping runs on a new thread so the caller is not blocked. Auto-registration is switched
	 * off before the provider is stopped.
	 */
	private synchronized void closeSipProvider() {

		new Thread() {

			@Override
			public void run() {
				try {
					synchronized (this) {
						if (sipProvider != null) {
							SIPProvider.autoRegister = false;
							sipProvider.stop(false);
							SIPProvider.started = false;
							sipProvider = null;
						} else {
							Log.w("DialerService", "SIPProvider is null. could not close it");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();

	}

	/**
	 * The exit steps run in order. A failure while cancelling retries or stopping the burner
	 * thread still reaches stopSelf.
	 */
	private void exitService() {

		AppLog.log("DialerService exit");
		Log.w("DialerService", "Dialer service exit(): ");
		try {
			preferences.edit().putBoolean("DIALER_OPEN", false).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeSipProvider();
		IntentUtil.sendExitIntent(this);

		try {
			RetryScheduler.getInstance(this).cancelRetry();
			Burner.getInstance(this).stopThread();
		} catch (Exception e) {
			e.printStackTrace();
		}

		stopSelf();
	}

	private void startCleanupTask() {
		new LastContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void startAudioCall(final String callType, final String number, final String cid) {
		startCall(callType, number, cid, false);
	}

	public final void startCall(final String callType, final String number, final String cid, final boolean isPaid) {

		Intent intent ;
		
		if(SIPProvider.getSettings().isAppRTCVideoEnabled()){
			intent = new Intent(this, CallFrameGUIActivityAppRTC.class);
			// The caller-id extra is true for every call type except "incoming".
			intent.putExtra("apprtc.CALLERID", !callType.equals("incoming"));
			CallSession cs = SessionRegistry.getInstance(sipProvider).find(cid);
			if (cs == null) intent.putExtra("identity","");
			else intent.putExtra("identity",cs.body.toString());
		}
		else intent = new Intent(this, CallFrameGUIActivity.class);
		intent.putExtra("is_video_call", false);
		intent.putExtra("call_type", callType);
		intent.putExtra("from_dialer", callType);
		intent.putExtra("number", number);
		intent.putExtra("callid", cid);
		intent.putExtra("is_paid_call", isPaid);
		intent.putExtra("codec_type", "");

		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// commit writes synchronously, so the flag is stored before the call screen starts.
		preferences.edit().putBoolean("homekeyexit", false).commit();
		startActivity(intent);
		final Intent callIntent = intent;

		// After 1.5 s, incoming calls go to the sync request and all others are logged as
		// outgoing. The second argument is 0 for audio and 1 for video.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (callType.equals("incoming"))
					handleCallSyncrequest(number, 0, callIntent);
				else
					mesagefragmentHelper(number, "outgoing", 0);
			}
		}, 1500);
	}

	public final void startVideoCall(final String callType, final String number, final String cid, final String codecType) {
		Intent intent;
		if(SIPProvider.getSettings().isAppRTCVideoEnabled()){
			intent = new Intent(this, CallFrameGUIActivityAppRTC.class);
			intent.putExtra("apprtc.CALLERID", !callType.equals("incoming"));
			CallSession cs = SessionRegistry.getInstance(sipProvider).find(cid);
			if (cs == null) intent.putExtra("identity","");
			else intent.putExtra("identity",cs.body.toString());
		} else intent = new Intent(this, CallFrameGUIActivity.class);
		intent.putExtra("is_video_call", true);
		intent.putExtra("call_type", callType);
		intent.putExtra("from_dialer", callType);
		intent.putExtra("number", number);
		intent.putExtra("callid", cid);
		intent.putExtra("is_paid_call", false);
		intent.putExtra("codec_type", codecType);

		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		preferences.edit().putBoolean("homekeyexit", false).commit();
		startActivity(intent);
		final Intent callIntent = intent;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.d("callTrace", "type:" + callType);
				if (callType.equals("incoming"))
					handleCallSyncrequest(number, 1, callIntent);
				else
					mesagefragmentHelper(number, "outgoing", 1);
			}
		}, 1500);
	}
	public static boolean isOutgoingCall;
	public static boolean isCallBlocked;

	public final void handleIncomingMessage(String groupID, final Message message) {
		try {
			messageLogger.log(message.dump());
			Log.d("fileTrace", "isFileAutoDownloadEnabled: " + NumberFormatter.isFileAutoDownloadEnabled(this));

			boolean isIMEnabled = preferences.getBoolean("IS_IM_ENABLED", true);
			if (!isIMEnabled)
				return;

			// Messages with an edit count of -1 are dropped before anything is stored.
			if (message.getEditCount() == -1)
				return;

			// An unknown group is created, and its key updated, before the message is inserted
			// into it.
			if (message.getGroupId().length() != 0
					&& !DataHelper.getInstance(instance).groupExists(message.getGroupId())) {
				DataHelper.getInstance(instance).createGroup(message.getGroupId(), message.getGroupName(),
						message.getGroupMembers(), "", 0, message.getGroupType(), message.getE2E());
				sipProvider.updateGroupKey(message.getGroupId(), message.getE2E());
			}


			MessageEntry entry = new MessageEntry();
			entry.lookupKey = message.getMsgContent().toString();
			entry.name = message.getFromUser();
			entry.category = 200;
			entry.timeStamp = message.getTimeStamp();
			entry.flags = 1; // INCOMING MESSAGE
			entry.number = message.getGroupId();

			entry.type = message.getEditCount();
			boolean isCurrentlyOpenedGroup = MessageFragmentGroup.groupActive
					&& entry.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId);
			// Counts as the open individual chat only when there is no group id and the sender
			// matches the open chat number, ignoring case.
			boolean isCurrentlyOpenedInd = entry.number.length() == 0 && MessageFragment.active
					&& entry.name.equalsIgnoreCase(MessageFragment.currentNumber);
			// Mode 0 is used when the conversation is currently open, and 1 otherwise.
			if (isCurrentlyOpenedInd || isCurrentlyOpenedGroup) {
				entry.mode = 0;
			} else {
				entry.mode = 1;
			}

			entry.groupId = groupID;
			entry.buddyPublicKey = message.getOcid();
			entry.buddySeed = message.getQcid();

			entry.priority = message.getBroadcastID();

			// For a quoted message, this stores the referenced stored content with its markup
			// stripped, falling back to the original text. Without a quote id it stays empty.
			if (!TextUtils.isEmpty(message.getQcid())) {
				Cursor cursor = MessageQuery.getMessagesByOCID(message.getQcid());
				String markup = "";
				if (cursor != null && cursor.moveToFirst()) {
					markup = cursor.getString(cursor.getColumnIndex("content"));
				}

				if (!TextUtils.isEmpty(markup)) {
					entry.privateKey = NumberFormatter.stripMarkup(markup);
				} else {
					entry.privateKey = message.getOrgmessage().toString();
				}
			} else {
				entry.privateKey = "";
			}

			entry.filePath = message.getMsgOriginator();

			/**
			 * Reply support
			 */
			if (!TextUtils.isEmpty(entry.buddySeed)) {
				Cursor cursor = MessageQuery.getMessagesByOCID(entry.buddySeed);
				messageLogger.log(cursor);

				if (cursor != null && cursor.moveToFirst()) {
					com.elvalio.itelmobiledialer.model.Message message1 = new com.elvalio.itelmobiledialer.model.Message(cursor);
					entry.content = message1.filePath;
				} else {
					if (entry.privateKey.contains("sendFILE:{{{")) {
						entry.content = FileMessageParser.parse(entry.privateKey);
					}
				}
			}


			// True when this id has not been picked up before. Content containing ",fileType" is
			// always handled again, whether or not its id was seen.
			boolean isFileMessageNotEncountered = !fileMessageIds.contains(entry.groupId)
					|| message.getMsgContent().toString().contains(",fileType");

			boolean isBurnFileMessage = (message.getMsgContent().toString().startsWith("sendFILE:{{{")
					&& message.getMsgContent().toString().contains(":::::"));

			boolean isSentFileMessage = false;
			if (isBurnFileMessage) {

				// even if the download fails, we add the id to the list
				fileMessageIds.add(entry.groupId);

				boolean isCallThroughMessage = message.getMsgContent().toString().contains(",fileType");

				if (isCallThroughMessage) {
					if (message.getEditCount() > 0) {
						// an edited file message gets a unique id
						groupID = groupID + "aYWtSeBeHtToNsIhT" + System.currentTimeMillis();
						// The stored entry must carry the same suffixed id that is passed on to
						// the download below.
						entry.groupId = groupID;
					}
				}

				String msgOnly = FileMessageParser.parse(message.getMsgContent().toString());
				// Splits on the literal "[{#". With two or more parts the last one is the file
				// name, otherwise the whole parsed text is used.
				String[] parts = msgOnly.split("\\[\\{\\#");
				String fileName = parts[0];
				if (parts.length >= 2)
					fileName = parts[parts.length - 1];

				File file;
				if (isCallThroughMessage)
					file = fileInside(AppContextHolder.getInstance().context.getFilesDir(), fileName);
				else
					file = fileInside(new File(String.valueOf(ProfileImageHelper.getReceivedMediaDirectory())), fileName);
				// Takes the name back from the resolved file, so the "new_-_" prefix below is
				// applied to the reduced name and not to the raw one.
				fileName = file.getName();

				// An existing file with that name is kept. The incoming file gets a prefixed name
				// instead of overwriting it.
				if (file.exists()) {
					file = new File(file.getParent(), "new_-_" + fileName);
				}

				UserSession.getUserName();
				UserSession.getAuthToken();

				if (isFileMessageNotEncountered) {
					// Call-through file messages are always handed over for download. Other file
					// messages need both auto-download and the permission to be granted.
					if ((NumberFormatter.isFileAutoDownloadEnabled(this) && PermissionChecker.getInstance(this).isGranted()) || isCallThroughMessage) {
						FailedMessageHandler.handle(msgOnly, file, groupID, !TextUtils.isEmpty(message.getGroupId()),
								this, this, isCallThroughMessage, isCallThroughMessage ? 3 : 1);
						entry.category = 2;
					} else {
						// Stored with a different category than a started download, so the entry
						// keeps that no download was started.
						entry.category = 7347;
						// The overlay is shown only while the dashboard is visible and only if the
						// permission dialog has not already been shown.
						if (!PermissionChecker.getInstance(this).isGranted() && !PermissionUtil.dialogShown && DashboardActivity.visible) {
							Intent intent = new Intent(this, PermissionOverlayActivity.class);
							intent.putExtra("permission_overlay_type", OverlayType.STORAGE);
							startActivity(intent);
						}
					}
				}

				entry.groupName = file.getAbsolutePath();
				isSentFileMessage = isCallThroughMessage;
			} else if (message.getMsgContent().toString().contains("file:{{")
					&& message.getMsgContent().toString().endsWith("}}") && isFileMessageNotEncountered) {
				fileMessageIds.add(entry.groupId);

				// Takes the text between the first "file:{{" and the next "}}". For example,
				// "file:{{a/b.jpg}}" gives "a/b.jpg". The condition above guarantees the content
				// ends with "}}".
				String[] parts = message.getMsgContent().toString().split("file:\\{\\{");
				int endIndex = parts[1].indexOf("}}");
				String filePath = parts[1].substring(0, endIndex);
				Log.d("fileTrace", "Server file Path of the uploaded file: " + filePath);
				// The local copy uses the lower-cased server path as its name, while the download
				// request keeps the original case.
				File file = fileInside(new File(String.valueOf(ProfileImageHelper.getReceivedMediaDirectory())),
						filePath.toLowerCase());

				String uName = UserSession.getUserName();
				String apiKey = UserSession.getAuthToken();

				new ProfileImageHelper(this).new UploadTask(this, file, groupID,
						!TextUtils.isEmpty(message.getGroupId()), this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								ProfileImageHelper.attachmentUrl, uName, apiKey, filePath);

				String captionText = FileMessageParser.parseCaption(message.getMsgContent().toString());

				entry.groupName = file.getAbsolutePath();
				entry.category = 2;
				// Rewrites the content into the "sendFILE:{{{" form with the caption, the same
				// form the branch above handles.
				entry.lookupKey = "sendFILE:{{{" + filePath + ":::::caption{{" + captionText + "}},remoteCallID{{}}}}}";
			}

			entry.expireTime = message.getBurnTimerMillis();
			entry.count = message.getE2E();
			entry.version = message.getIsDecrypted() ? 1 : 0; // message
																// encryption
																// status

			entry.mimeType = isSentFileMessage ? entry.lookupKey : "";
			entry.level = isSentFileMessage ? 0 : 1;

			// insert into table
			if (message.getGroupId().length() == 0) {
				// a normal message

				DataHelper.getInstance(instance).insertMessage(entry);

				if (MimeTypeResolver.resolveMimeType(entry.lookupKey) == MimeType.LocationRequest) {
					long expireTime = LocationRequestReader.getLocationExpireTime(entry.name);
					if (expireTime != -1 && ImsContactChecker.isEligible(expireTime)
							&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						LocationRequester.request(this, entry.name);
					}
				}

				if (message.getE2E() == 1) {
					KeyRequestReceiver.requestBuddyKey(this, entry.name);
				}

			} else {
				messageLogger.log("its a group message");
				// a group message
				DataHelper.getInstance(instance).insertGroupMessage(entry);

				if (message.getE2E() == 1) {
					KeyRequestReceiver.requestGroupKey(this, entry.number);
				}
			}
			// Notify
			if (!ReveFirebaseMessagingService.seenCallIds.contains(message.getCallID()) && message.getIsDecrypted()
					&& message.ifSinglePartMessageOrFirstMessageInCaseOfMultipartMessage()) {

				ReveFirebaseMessagingService.seenCallIds.add(message.getCallID());

				// Formats the time as 24-hour "HH:mm", for example "14:05".
				String localTime = (new SimpleDateFormat("HH:mm", Locale.ENGLISH)).format(entry.timeStamp);
				notificationRunnable.setNotificationData(entry.name, entry.lookupKey, entry.number, localTime,
						entry.groupId);
				handler.post(notificationRunnable);
			}

			// Sync
			if (!DataHelper.getInstance(this).hasSubscriberExact(entry.name)) {
				syncNumber(entry.name);
			}
		} catch (Exception e) {
			messageLogger.logError(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a received file name below the given folder; names that would
	 * lead out of the folder are reduced to their last path element.
	 */
	private static File fileInside(File base, String name) {
		// Builds the path below base and keeps it only if its canonical form stays inside base.
		// For example, base "/data/files" with name "../x.txt" resolves to "/data/x.txt", so the
		// name is reduced to "/data/files/x.txt".
		File file = new File(base, name);
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling folder such as "/data/files2" from passing
			// the prefix test for "/data/files".
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			if (file.getCanonicalPath().startsWith(basePath))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached when the name leaves the folder or a canonical path cannot be read. Only
		// the last path element of the name is kept.
		return new File(base, new File(name).getName());
	}

	ShowNotificationRunnable notificationRunnable = new ShowNotificationRunnable();

	public static String buildSdpInfo() {
		StringBuilder sb = new StringBuilder();
		// With AppRTC off, this yields just "sdp=".
		sb.append("sdp=" + (SIPProvider.getSettings().isAppRTCVideoEnabled() ? DialerSettings.getInstance().sdpInfo : ""));
		return sb.toString();
	}

	/**
	 * this is the user's current position
	 */
	public volatile LatLng location = null;

	public final String getLocationPayload() {
		// For example, 23.7/90.4 gives the text ";;;23.7;90.4" wrapped in double quotes. The
		// method returns null while no location is known.
		if (location != null) return "\";;;" + location.latitude + ";" + location.longitude + "\"";

		return null;
	}

	public static volatile SIPProvider sipProvider;
	public static DialerService instance;
	public StunInfo stunInfo;
	public static boolean isCallActive;
	public ArrayList<String> pendingNumbers = new ArrayList<String>();

	public SharedPreferences preferences;
	public ServiceHandler handler = null;

	Runnable cancelDialogTask = new Runnable() {

		@Override
		public void run() {
			if (sipProvider == null || sipProvider.sipCore == null) {
				return;
			}
			sipProvider.sipCore.handleEvent(100, null);
		}
	};

	Runnable pinRunnable = new Runnable() {

		@Override
		public void run() {
			String tempPin = preferences.getString("TEMP_PIN", "");
			sipProvider.sipCore.handleEvent(101, tempPin);
		}
	};

	public final class InitRunnable implements Runnable {

		@Override
		public void run() {
			// The provider is created only once. The same instance is wired into every helper
			// before register is called.
			if (sipProvider == null) {
				sipProvider = SIPProvider.getInstance(DialerService.this);
			}
			if(!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")){
				EventBroadcaster.broadcast("TYPE_FORCE_LOAD_GROUP_INFO");
			}
			KeyPacketSender.provider = sipProvider;
			callProcessor.sipProvider = sipProvider;
			ActiveSessionHolder.getInstance().sipProvider = sipProvider;
			MessageNotifier.getInstance().sipProvider = sipProvider;
			sipProvider.sipCore.callProcessor = callProcessor;
			MessageFileHelper.sipProvider = sipProvider;
			sipProvider.register();
		}
	}

	public Runnable closeRunnable = new Runnable() {

		@Override
		public void run() {
			exitService();
		}
	};
}
