package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.az.teleport.R;
import com.elvalio.itelmobiledialer.profile.ErrorPairCallback;
import com.elvalio.itelmobiledialer.profile.ImageUpdateCallback;
import com.elvalio.itelmobiledialer.profile.ProfileUpdateCallback;
import com.elvalio.itelmobiledialer.profile.StringPairCallback;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.ims.ImsExecutor;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.ims.messages.MessageInfo;
import com.elvalio.itelmobiledialer.ims.messages.retry.RetryScheduler;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class DialerService extends Service implements ImageUpdateCallback, StringPairCallback, ProfileUpdateCallback, ErrorPairCallback {
    ExecutorService executor;

    /**
     * Shared by every component through static access and created once by SipInitRunnable. Callers
     * check it for null before use.
     */
    public static volatile SIPProvider sipProvider;
    public static boolean autoRegistering = false;
    public static volatile List<String> contactNumbers;
    public StunInfo stunInfo;

    public static boolean isCallEnded = false;

    public static boolean foreground;
    public ServiceHandler handler = null;
    public static boolean isInCall = false;
    public static DialerService instance = null;
    public SharedPreferences preferences;


    public static boolean isCallActive = false;
    public static boolean isCallBlocked;
    public ArrayList<String> pendingNumbers = new ArrayList<>();
    public String lastNumber;
    public static Object lock;

    public Runnable closeRunnable = new Runnable() {
        @Override
        public final void run() {
            closeDialer(DialerService.this);
        }
    };

    BackgroundTask backgroundTask = new BackgroundTask();

    /**
     * isInCall is true for any state other than idle, including ringing. isOnGsmCall changes only
     * while the SIP call is in _200_OK, so a GSM call during another SIP state leaves it
     * untouched.
     */
    final class CallStateListener extends PhoneStateListener {

        private CallStateListener() {
        }

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            AppLog.e(state + " " + incomingNumber);

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                DialerService.isInCall = false;
            } else {
                DialerService.isInCall = true;
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK && DialerService.sipProvider != null
                    && SIPProvider.callState == CallState._200_OK) {
                SIPProvider.isOnGsmCall = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE && DialerService.sipProvider != null
                    && SIPProvider.callState == CallState._200_OK) {
                SIPProvider.isOnGsmCall = false;
            }
        }
    }

    /**
     * Returns the static instance rather than the service this binder belongs to, so the result is
     * null until that instance is assigned.
     */
    public static final class LocalBinder extends Binder {
        static DialerService getService() {
            return DialerService.instance;
        }
    }

    /**
     * profileImagePath is the message key, optionally suffixed with "::longMessage" to mark a
     * long-message part. Success sets status 200 and failure sets 404. A failed long-message part
     * also restarts the retry timer.
     */
    @Override
    public final void onImageUpdated(String profileImagePath, Boolean success, boolean isGroup) {
        ImsExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                if (success) {
                    // Only the key before the marker is used. For example, "abc::longMessage"
                    // gives "abc".
                    if (profileImagePath.contains("::longMessage")) {
                        String[] newPath = profileImagePath.split("::longMessage");
                        MessageFileHelper.onLongMessagePartSent(DialerService.this, newPath[0], isGroup);
                    } else {
                        if (isGroup) {
                            DataHelper.getInstance(instance).updateGroupMessageStatus(profileImagePath, 200);
                        } else {
                            DataHelper.getInstance(instance).updateMessageStatus(profileImagePath, 200);
                        }
                    }
                } else {
                    String path = profileImagePath;

                    if (path.contains("::longMessage")) {
                        String[] newPath = profileImagePath.split("::longMessage");
                        path = newPath[0];
                        RetryScheduler retryScheduler = RetryScheduler.getInstance(instance);
                        // Removing before posting keeps a single pending retry, and every new
                        // failure pushes it back to 10 s from now.
                        retryScheduler.handler.removeCallbacks(retryScheduler.retryRunnable);
                        retryScheduler.handler.postDelayed(retryScheduler.retryRunnable, 10000L);
                    }
                    if (isGroup) {
                        DataHelper.getInstance(instance).updateGroupMessageStatus(path, 404);
                    } else {
                        DataHelper.getInstance(instance).updateMessageStatus(path, 404);
                    }
                }
            }
        });
    }

    /**
     * Runs on ImsExecutor after an upload. The message key is msgInfo.callerId when msgInfo is
     * present, otherwise content. A non-empty fileName selects the group path: fileName becomes
     * the destination and the group status table is updated. isGroup then chooses between sending
     * and marking the message failed.
     */
    @Override
    public final void onProfileUpdated(String recipient, String fileName, String user, String fileUrl, String metaData, String content, boolean isGroup, int messageType, MessageInfo msgInfo) {
        ImsExecutor.execute(new Runnable() {
            @Override
            public final void run() {

                try {

                    // With no provider the message is only marked 404 and the task returns. No
                    // retry is scheduled on this path.
                    if (sipProvider == null) {
                        try {
                            if (fileName.length() != 0) {
                                if (msgInfo != null) {
                                    DataHelper.getInstance(instance).updateGroupMessageStatus(msgInfo.callerId, 404);
                                } else {
                                    DataHelper.getInstance(instance).updateGroupMessageStatus(content, 404);
                                }
                            } else {
                                if (msgInfo != null) {
                                    DataHelper.getInstance(instance).updateMessageStatus(msgInfo.callerId, 404);
                                } else {
                                    DataHelper.getInstance(instance).updateMessageStatus(content, 404);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (sipProvider != null && (!SIPProvider.isConnected || !SIPProvider.registerStarted)) {
                        sipProvider.registerWithExpiry(60);
                        if (sipProvider.presenceSettings.isVisible()) {
                            sipProvider.sendPresence(UserSession.getPresenceStatus(), UserSession.getPresenceNote());
                        } else {
                            sipProvider.sendPresence("offline", UserSession.getPresenceNote());
                        }
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // When the dialer is not open, the service closes itself 15 s later. The
                        // pending close is removed first so that repeated messages leave only one
                        // scheduled close.
                        if (!isDialerOpen()) {
                            try {
                                handler.removeCallbacks(closeRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.postDelayed(closeRunnable, 15000);
                        }
                    }
                    // Burn timers of 1000 or more are taken as milliseconds and converted to
                    // seconds. Smaller values are used as seconds already. For example, 30000
                    // becomes 30, 45 stays 45, and 1000 becomes 1.
                    long burnAfter = DataHelper.getCurrent().getBurnTimer(content);
                    long burnAfterSeconds = burnAfter;
                    if (burnAfter >= 1000) {
                        burnAfterSeconds = burnAfter / 1000;
                    }
                    Cursor cursor = null;
                    Message quotedMessage = null;
                    boolean hasQuote = false;

                    // Only the first stored row for the key is read. It counts as a quote only
                    // when its qcid is non-empty.
                    if (msgInfo != null) {
                        cursor = MessageStore.MessageQuery.getMessagesByCaller(msgInfo.callerId);
                    } else {
                        cursor = MessageStore.MessageQuery.getMessagesByCaller(content);
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        quotedMessage = new Message(cursor);
                        if (!TextUtils.isEmpty(quotedMessage.qcid)) {
                            hasQuote = true;
                        }
                    }


                    // content1 is the body used when msgInfo is absent. Metadata follows the
                    // ":::::" separator. Without metadata the separator is stripped from user, so
                    // the body never ends in an empty section.
                    String content1;
                    if (isGroup) {
                        if (!TextUtils.isEmpty(metaData)) {
                            content1 = "sendFILE:{{{" + user + ":::::" + metaData + "}}}";
                        } else {
                            content1 = "sendFILE:{{{" + user.replace(":::::", "") + "}}}";
                        }
                    } else {
                        content1 = "";
                    }

                    if (!TextUtils.isEmpty(fileName)) {
                        // A group picture upload sends no message. It only broadcasts either the
                        // image path or "FAILED" on the local message intent.
                        if (!TextUtils.isEmpty(content) && content.startsWith("GROUP_PROFILE_PICTURE_INDICATOR")) {
                            if (isGroup) {
                                AppLog.e("FileName " + user);
                                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                                intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", user);
                                LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                                intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", "FAILED");
                                LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
                            }
                        } else {
                            if (isGroup) {
                                // This group path reads the group message time, and the time is
                                // used only for the plain send without msgInfo. Sends that use
                                // msgInfo pass -1.
                                long time = 0;
                                if (msgInfo != null) {
                                    time = DataHelper.getInstance(instance).getGroupMessageTime(msgInfo.callerId);
                                } else {
                                    time = DataHelper.getInstance(instance).getGroupMessageTime(content);
                                }
                                if (msgInfo != null) {
                                    if (!TextUtils.isEmpty(msgInfo.threadId) && msgInfo.messageType != 0) {
                                        // Sending order: a thread id with a message type gives a
                                        // quoted file, a type alone gives a typed file, a stored
                                        // quote gives a quoted message, and anything else is a
                                        // plain file. Payloads of length 110 or more that are not
                                        // already a sendFILE body lose their first 100 characters,
                                        // so 150 characters leave the last 50.
                                        sipProvider.sendQuotedFileMessage(fileName, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, msgInfo.callerId, msgInfo.date, msgInfo.messageType, true, NumberFormatter.getDefaultMessageType(), new ByteArray(msgInfo.payload.length >= 110 && !msgInfo.payload.toString().startsWith("sendFILE:{{{") ? msgInfo.payload.toString().substring(100) : msgInfo.payload.toString()), msgInfo.content, msgInfo.threadId, "", fileUrl, burnAfterSeconds);
                                    } else if (msgInfo.messageType != 0) {

                                        sipProvider.sendTypedFileMessage(fileName, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, msgInfo.callerId, msgInfo.date, msgInfo.messageType, true, NumberFormatter.getDefaultMessageType(), fileUrl, burnAfterSeconds);
                                    } else if (hasQuote) {
                                        sipProvider.sendQuotedMessage(fileName, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, true, fileUrl, NumberFormatter.getDefaultMessageType(),
                                                new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                                quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                    } else {
                                        sipProvider.sendFileMessage(fileName, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, true, fileUrl, NumberFormatter.getDefaultMessageType(), -1L, burnAfterSeconds);
                                    }
                                } else {
                                    if (hasQuote) {
                                        sipProvider.sendQuotedMessage(fileName, content1, true, fileUrl, NumberFormatter.getDefaultMessageType(),
                                                new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                                quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                    } else {
                                        sipProvider.sendFileMessage(fileName, content1, true, fileUrl, NumberFormatter.getDefaultMessageType(), time, burnAfterSeconds);
                                    }
                                }

                                // Once the send has been handed to the provider, the local
                                // "messages" row with this callerid is deleted. A failed delete is
                                // only logged.
                                DataHelper dataHelper = DataHelper.getInstance(instance);
                                String callerId = msgInfo != null ? msgInfo.callerId : content;
                                try {
                                    dataHelper.database.delete("messages", "callerid = ?", new String[]{callerId});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (msgInfo != null) {
                                    DataHelper.getInstance(instance).updateGroupMessageStatus(msgInfo.callerId, 404);
                                } else {
                                    DataHelper.getInstance(instance).updateGroupMessageStatus(content, 404);
                                }
                                // The toast appears only when msgInfo is absent. A retry is
                                // scheduled only when msgInfo allows it, and exactly one of thread
                                // or group is non-empty, chosen by msgInfo.isGroup.
                                if (msgInfo == null) {
                                    Toast.makeText(DialerService.this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
                                }
                                if (msgInfo != null) {
                                    if (msgInfo.allowRetry()) {
                                        String thread = msgInfo.isGroup ? "" : msgInfo.number;
                                        String group = msgInfo.isGroup ? msgInfo.number : "";
                                        FailedMessageHandler.scheduleRetry(thread, group, msgInfo.filePath, "", msgInfo.callerId, messageType, msgInfo, DialerService.this, DialerService.this);
                                    }
                                }
                            }
                        }
                    } else {
                        if (isGroup) {

                            // This path reads the time with getMessageTime instead of the group
                            // variant.
                            long time = 0;
                            if (msgInfo != null) {
                                time = DataHelper.getInstance(instance).getMessageTime(msgInfo.callerId);
                            } else {
                                time = DataHelper.getInstance(instance).getMessageTime(content);
                            }
                            if (msgInfo != null) {
                                if (!TextUtils.isEmpty(msgInfo.threadId) && msgInfo.messageType != 0) {
                                    sipProvider.sendQuotedFileMessage(recipient, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, msgInfo.callerId, msgInfo.date, msgInfo.messageType, false, NumberFormatter.getDefaultMessageType(), new ByteArray(msgInfo.payload.length >= 110 && !msgInfo.payload.toString().startsWith("sendFILE:{{{") ? msgInfo.payload.toString().substring(100) : msgInfo.payload.toString()), msgInfo.content, msgInfo.threadId, "", fileUrl, burnAfterSeconds);
                                } else if (msgInfo.messageType != 0) {
                                    sipProvider.sendTypedFileMessage(recipient, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}", msgInfo.callerId, msgInfo.date, msgInfo.messageType, false, NumberFormatter.getDefaultMessageType(), fileUrl, burnAfterSeconds);
                                } else if (hasQuote) {
                                    sipProvider.sendQuotedMessage(recipient, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, false, fileUrl, NumberFormatter.getDefaultMessageType(),
                                            new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                            quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                } else {
                                    // This branch alone passes the caller's messageType instead of
                                    // the default type.
                                    sipProvider.sendFileMessage(recipient, "sendFILE:{{{" + user + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, false, fileUrl, messageType, -1L, burnAfterSeconds);
                                }
                            } else {
                                if (hasQuote) {
                                    sipProvider.sendQuotedMessage(recipient, content1, false, fileUrl, NumberFormatter.getDefaultMessageType(),
                                            new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                            quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                } else {
                                    sipProvider.sendFileMessage(recipient, content1, false, fileUrl, NumberFormatter.getDefaultMessageType(), time, burnAfterSeconds);
                                }
                            }
                            DataHelper dataHelper = DataHelper.getInstance(instance);
                            String callerId = msgInfo != null ? msgInfo.callerId : content;
                            try {
                                dataHelper.database.delete("messages", "callerid = ?", new String[]{callerId});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (msgInfo != null) {
                                DataHelper.getInstance(instance).updateMessageStatus(msgInfo.callerId, 404);
                            } else {
                                DataHelper.getInstance(instance).updateMessageStatus(content, 404);
                            }
                            if (msgInfo == null) {
                                Toast.makeText(DialerService.this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
                            }
                            if (msgInfo != null) {
                                if (msgInfo.allowRetry()) {
                                    String thread = msgInfo.isGroup ? "" : msgInfo.number;
                                    String group = msgInfo.isGroup ? msgInfo.number : "";
                                    FailedMessageHandler.scheduleRetry(thread, group, msgInfo.filePath, "", msgInfo.callerId, messageType, msgInfo, DialerService.this, DialerService.this);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private SipInitRunnable initTask = new SipInitRunnable();

    /**
     * Creates the provider once, then gives the same instance to every collaborator before
     * start(), so none of them holds null once the provider is running.
     */
    public final class SipInitRunnable implements Runnable {
        @Override
        public final void run() {
            if (sipProvider == null) {
                sipProvider = SIPProvider.getInstance(DialerService.this);
            }
            // Group info is force-loaded on every start until the flag is set.
            if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")) {
                EventBroadcaster.sendEvent("TYPE_FORCE_LOAD_GROUP_INFO");
            }
            KeyPacketSender.provider = sipProvider;
            callProcessor.sipProvider = sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = sipProvider;
            MessageNotifier.getInstance().sipProvider = sipProvider;
            sipProvider.eventDispatcher.callProcessor = callProcessor;
            MessageFileHelper.sipProvider = sipProvider;

            sipProvider.start();
        }
    }

    /**
     * An empty operator code asks for an operator instead of starting SIP. The lock covers only
     * this choice; the provider starts later on a new thread.
     */
    final synchronized void initializeSipProvider() {

        if (getOpCode().length() == 0) {
            requestOperator();
        } else {
            new Thread(initTask).start();
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Log.w("DialerService", "onTaskRemoved called");
        super.onTaskRemoved(intent);
    }

    /**
     * Calls require a data connection and a configured switch address and port. Otherwise a
     * reconnect runs in the background and the no-data error is shown.
     */
    private void placeCall(final String number, final int callType, final boolean isSingleCall) {
        if (!NumberFormatter.isNetworkAvailable(this)) {
            showAlertDialog(getString(R.string.error_no_data_connection));
            return;
        }

        // The reconnect runs off the calling thread, so the error shows without waiting for it.
        if (SIPProvider.getConfig().SWITCH_IP.isEmpty() || SIPProvider.getConfig().SWITCH_PORT == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (sipProvider != null)
                        sipProvider.reconnect();
                }
            }).start();
            showAlertDialog(getString(R.string.error_no_data_connection));
            return;
        }


        String destination = number.replaceAll("\\D", ""); // remove not digits
        // Only digits remain, then a leading "00" is dropped. For example, "+00 44-12" becomes
        // "004412" and then "4412".
        if (destination.startsWith("00")) {
            destination = destination.substring(2);
        }

        // Set before the permission check, so it stays true even when only the permission screen
        // opens.
        isCallBlocked = true;

        // if video telephony and ungranted permission = start VideoPermissionRequestActivity
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (callType == 1) && (PermissionUtil.ungrantedRecordPermissions(this).length > 0)) {
            // No call is placed here; the permission activity opens as a new task.
            Intent videoPermissionRequestActivity = new Intent(this, VideoPermissionRequestActivity.class);
            videoPermissionRequestActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            videoPermissionRequestActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(videoPermissionRequestActivity);

        } else {
            // The call id is the prefix, the user number and System.nanoTime() joined, so repeated
            // calls to the same number get distinct ids.
            String callId = NumberFormatter.getCallIdPrefix() + UserSession.getUserNumber() + System.nanoTime();
            final String dialedNumber = destination;

            pendingNumbers.clear();

            // Signalling is queued on the executor while the call screen starts at once, so the
            // screen can appear before the call is placed.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    callProcessor.placeCall(callId, dialedNumber, isSingleCall, callType, false);

                }
            });

            if (callType == 0) {
                startCall("outgoing", dialedNumber, callId, isSingleCall);
            } else {
                startVideoCall("outgoing", dialedNumber, callId, "264");
            }
        }
    }

    /**
     * "+" is removed first and the prefix checks run on the result, so "+0044" becomes "44". "00"
     * and "011" are dropped. A single leading "0" is replaced by the country code: with code "44",
     * "0712" becomes "44712". Non-digits are kept.
     */
    public final String formatNumberToCall(String callTo) {
        // for international call remove '+' or '00' or '011' and use the number
        // as is
        Log.i("SampleApp", "Number to call: " + callTo);
        if (callTo.startsWith("+")) {
            Log.i("SampleApp", "Number to call starts with: +");
            callTo = callTo.substring(1);
        }
        if (callTo.startsWith("00")) {
            Log.i("SampleApp", "Number to call starts with: 00");

            callTo = callTo.substring(2);
        } else if (callTo.startsWith("011")) {
            Log.i("SampleApp", "Number to call starts with: 011");
            callTo = callTo.substring(3);
        } else if (callTo.startsWith("0")) {
            // for local call remove 0 and append country code
            Log.i("SampleApp",
                    "Number to call starts with: 0 appending country code: " + preferences.getString("user_country_code", NumberFormatter.getCountryCode(UserSession.getUserNumber())));
            // The country code comes from the "user_country_code" preference, with a fallback
            // derived from the user's own number.
            callTo = preferences.getString("user_country_code", NumberFormatter.getCountryCode(UserSession.getUserNumber())) + callTo.substring(1);
        }

        return callTo;
    }

}
