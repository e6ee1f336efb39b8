package com.elvalio.itelmobiledialer.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;
import android.util.Log;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.ims.ImsContactChecker;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.processor.SignupManager;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.processor.contactsearch.SearchContactUtil;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DialerService extends Service implements ProfileImageHelper.ImageUpdateCallback,
        ProfileImageHelper.StringPairCallback, ProfileImageHelper.ProfileUpdateCallback,
        ProfileImageHelper.ErrorPairCallback {

    public static final Object syncLock;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    public static boolean isConnected;
    public static String baseUrl = "http://203.0.113.10/app/";
    public static boolean isInCall;
    /**
     * Volatile because it is read and written from the contact-loading background thread.
     */
    private static volatile boolean isStopping;
    public static volatile boolean isLoggedIn;
    public static boolean foreground;
    public static boolean isCallEnded;
    public static boolean autoRegistering;
    public static DialerService instance;
    public static volatile SIPProvider sipProvider;
    public static volatile List<String> contactNumbers;
    public static volatile MyMultiMap<String, String> contactGroups;
    public static boolean isCallActive;
    public SharedPreferences preferences;
    public String pendingNumber;
    public StunInfo stunInfo;
    BlockContactManager callProcessor;
    ArrayMap<String, MessageNotification> notificationMap;
    AudioManager audioManager;
    Runnable cancelDialogTask = new Runnable() {
        @Override
        public final void run() {
            if (sipProvider != null) {
                if (sipProvider.signupManager != null) {

                    // Sends nothing when the provider or its signup manager is not yet set.
                    sipProvider.signupManager.sendSignupPacket(100, null);
                    return;
                }
            }

        }
    };
    Runnable pinRunnable = new Runnable() {
        @Override
        public final void run() {
            // Falls back to "" when no TEMP_PIN is stored.
            sipProvider.signupManager.sendSignupPacket(101, preferences.getString("TEMP_PIN", ""));
        }
    };
    AlertDialog alertDialog = null;
    public AppSettings notificationHelper;

    static void showOngoingCallNotification(DialerService service, String number, String direction, int callType) {
        AppSettings helper = AppSettings.getInstance(service);
        service.notificationHelper = helper;
        // Nothing is shown, and the service is not moved to the foreground, unless the user is
        // logged in and ready for notifications.
        if (UserSession.isLoggedIn() && PrefsStore.getBoolean("USER_READY_FOR_NOTIFICATION", false)) {
            String contactName = ContactUtils.getContactName(helper.context, number);
            Bitmap bitmap = AvatarFiles.getBitmap(helper.context, number);
            helper.setContent(contactName != null ? contactName : number,
                    ImageUtil.toRoundBitmap(bitmap == null ? helper.defaultAvatar : bitmap),
                    helper.context.getString(com.az.teleport.R.string.ongoing_call));
            NotificationCompat.Builder builder = helper.createBuilder();
            Intent acceptIntent;
            Intent dismissIntent;
            if (callType == 101) {
                acceptIntent = new Intent(helper.context, CallFrameGUIActivityAppRTC.class);
                dismissIntent = new Intent(helper.context, CallFrameGUIActivityAppRTC.class);
            } else if (direction.equals("outgoing")) {
                acceptIntent = new Intent(helper.context, CallFrameGUIActivityAppRTC.class);
                dismissIntent = new Intent(helper.context, CallFrameGUIActivityAppRTC.class);
            } else {
                acceptIntent = new Intent(helper.context, CallFrameGUIActivityAppRTC.class);
                dismissIntent = new Intent(helper.context, CallFrameGUIActivityAppRTC.class);
            }
            acceptIntent.addFlags(4194304);
            acceptIntent.putExtra("app.intent.running_call", "accept");
            PendingIntent acceptPending = PendingIntent.getActivity(helper.context, 1006, acceptIntent, 134217728);
            dismissIntent.addFlags(4194304);
            dismissIntent.putExtra("app.intent.running_call", "dismiss");
            PendingIntent dismissPending = PendingIntent.getActivity(helper.context, 1007, dismissIntent, 134217728);
            // Outgoing calls show "calling <name>" text without a timer. Other calls show
            // "ongoing" text and a running chronometer.
            if (direction.equals("outgoing")) {
                if (callType == 101) {
                    helper.text = helper.context.getString(com.az.teleport.R.string.call_calling) + " " + helper.title;
                } else {
                    helper.text = helper.context.getString(com.az.teleport.R.string.video_calling) + " " + helper.title;
                }
            } else {
                if (callType == 101) {
                    helper.text = helper.context.getString(com.az.teleport.R.string.ongoing_call);
                } else {
                    helper.text = helper.context.getString(com.az.teleport.R.string.ongoing_video_call);
                }
                builder.setUsesChronometer(true);
            }
            if (helper.largeIcon != null) {
                builder.setLargeIcon(helper.largeIcon);
            }
            builder.setSmallIcon(helper.smallIcon).setContentTitle(helper.title).setContentText(helper.text)
                    .addAction(com.az.teleport.R.drawable.content_remove,
                    helper.context.getString(com.az.teleport.R.string.button_cancel), dismissPending);
            builder.setOngoing(true);
            builder.setContentIntent(acceptPending);
            builder.setVibrate(new long[]{0L}).C = -1;
            // Calls guarded by API level are skipped on older platforms. A channel ID is applied
            // only on API 26 and above, where posting requires it.
            if (Build.VERSION.SDK_INT >= 16) {
                builder.setPriority(-1);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory("call");
            }
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId(helper.channelId);
            }
            androidx.core.app.g.c style = new androidx.core.app.g.c();
            style.a(helper.title);
            style.b(helper.text);
            builder.setStyle(style);
            Notification notification = builder.build();
            notification.defaults |= 4;
            // startForeground keeps the service in the foreground for the whole call. It uses ID
            // 40007, separate from the incoming-call ID 40006, so the two notifications never
            // replace each other.
            service.startForeground(40007, notification);
        }
    }

    static void showIncomingCallNotification(DialerService service, String number, int callType, Intent intent) {
        AppSettings helper = AppSettings.getInstance(service, intent);
        service.notificationHelper = helper;
        // Incoming-call notifications also need both the global show and popup settings, which
        // default to on when unset.
        if (UserSession.isLoggedIn() && PrefsStore.getBoolean("USER_READY_FOR_NOTIFICATION", false)
                && PrefsStore.getBoolean("SHOW_NOTIFICATION", true)
                && PrefsStore.getBoolean("POPUP_NOTIFICATION", true)) {
            String contactName = ContactUtils.getContactName(helper.context, number);
            Bitmap bitmap = AvatarFiles.getBitmap(helper.context, number);
            helper.setContent(contactName != null ? contactName : number,
                    ImageUtil.toRoundBitmap(bitmap == null ? helper.defaultAvatar : bitmap),
                    callType == 101 ? helper.context.getString(com.az.teleport.R.string.incoming_call)
                    : helper.context.getString(com.az.teleport.R.string.incoming_video_call));
            NotificationManager manager = helper.notificationManager;
            NotificationCompat.Builder builder = helper.createBuilder();
            AppSettings.incomingCallIntent.addFlags(536870912);
            PendingIntent contentPending = PendingIntent.getActivity(helper.context, 0,
                    AppSettings.incomingCallIntent, 134217728);
            // Clones keep the accept and dismiss extras off the shared static incomingCallIntent.
            // The content PendingIntent built from it above therefore carries neither extra.
            Intent dismissIntent = (Intent) AppSettings.incomingCallIntent.clone();
            Intent acceptIntent = (Intent) AppSettings.incomingCallIntent.clone();
            dismissIntent.putExtra("app.intent.incoming_call", "dismiss");
            // Request codes 1005 and 1004 keep the dismiss and accept PendingIntents distinct
            // under FLAG_UPDATE_CURRENT. Otherwise both would resolve to whichever extra was set
            // last.
            PendingIntent dismissPending = PendingIntent.getActivity(helper.context, 1005, dismissIntent, 134217728);
            acceptIntent.putExtra("app.intent.incoming_call", "accept");
            PendingIntent acceptPending = PendingIntent.getActivity(helper.context, 1004, acceptIntent, 134217728);
            if (helper.largeIcon != null) {
                builder.setLargeIcon(helper.largeIcon);
            }
            builder.setSmallIcon(helper.smallIcon);
            builder.setContentIntent(contentPending);
            builder.setContentTitle(helper.title).setContentText(helper.text)
                    .addAction(com.az.teleport.R.drawable.content_remove,
                    helper.context.getString(com.az.teleport.R.string.button_cancel), dismissPending)
                    .addAction(com.az.teleport.R.drawable.device_access_call,
                    helper.context.getString(com.az.teleport.R.string.answer_button), acceptPending);
            builder.setOngoing(true);
            builder.C = -1;
            // Heads-up mode posts a full-screen intent on the high-priority channel. Otherwise the
            // notification stays low priority on the normal channel.
            if (AppSettings.isHeadsUpEnabled()) {
                builder.setFullScreenIntent(contentPending, true);
                builder.setPriority(1);
                builder.setCategory("call");
                builder.setChannelId(helper.highPriorityChannelId);
            } else {
                builder.setFullScreenIntent(contentPending, false);
                builder.setPriority(-1);
                builder.setCategory("call");
                builder.setChannelId(helper.channelId);
            }
            androidx.core.app.g.c style = new androidx.core.app.g.c();
            style.a(helper.title);
            style.b(helper.text);
            builder.setStyle(style);
            Notification notification = builder.build();
            // Auto-cancel (0x10) removes the notification when it is tapped.
            notification.flags |= 0x10;
            manager.notify(40006, notification);
        }
    }

    static void notifyProfilePictureChanged(DialerService service) {
        // Goes through LocalBroadcastManager, so only receivers inside this app see it.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    public static String getVersion() {
        return "1.7.3";
    }

    public enum DialerVariant {SALAM, AZERCELL}

    public enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, APP_SPECIFIC, TEST, BABILON_M}

    public enum CallConnectedFrom {
        ACCEPT, M200OK
    }

    public final class SearchContactRunnable implements Runnable {
        String phoneNumber;

        public SearchContactRunnable(String phoneNumber) {
            super();
            this.phoneNumber = phoneNumber;
        }

        @Override
        public final void run() {
            if (sipProvider != null) {
                if (sipProvider.signupManager != null) {
                    SignupManager manager = sipProvider.signupManager;
                    String query = phoneNumber;
                    try {
                        Log.v("sendLabelRequest", "sendSearchContactRequest ".concat(String.valueOf(query)));
                        // Results from any earlier search are cleared before the new request goes
                        // out.
                        DirectorySearchContactSelectionFragment.searchResults.clear();
                        // The timeout task is stamped with the send time and started only after
                        // the packet is sent. If the send throws, no timeout thread runs.
                        manager.searchTask = manager.new SearchTimeoutTask(System.currentTimeMillis());
                        manager.searchContactUtil = new SearchContactUtil();
                        manager.searchQuery = query;
                        // The search packet must fit in 1000 bytes; buildSearchPacket returns the
                        // used length.
                        byte[] buffer = new byte[1000];
                        int length = SignupManager.buildSearchPacket(buffer, query);
                        DatagramPacket packet = new DatagramPacket(buffer, length);
                        packet.setSocketAddress(manager.connection.serverAddress);
                        manager.connection.send(packet);
                        manager.searchThread = new Thread(manager.searchTask);
                        manager.searchThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(android.os.Message msg) {
            // Each case checks instance because messages can arrive after the service has gone.
            // Code 12 is accepted and ignored.
            switch (msg.what) {
                case 1:
                    if (instance != null) {
                        // Codes 1, 15 and 21 all route to processMessage and differ only in the
                        // second and third arguments.
                        instance.processMessage((String) msg.obj, 0, false);
                    }
                    break;
                case 2:
                    if (instance != null) {
                        instance.processCallEnd((String) msg.obj);
                    }
                    break;
                case 3:
                    if (instance != null) {
                        instance.processMissedCall((String) msg.obj);
                    }
                    break;
                case 10:
                    if (instance != null) {
                        instance.processForegroundStatus();
                    }
                    break;
                case 11:
                    if (instance != null) {
                        instance.processBackgroundStatus();
                    }
                    break;
                case 12:
                    break;
                case 13:
                    if (instance != null) {
                        instance.processProfileSessionKey((String) msg.obj);
                    }
                    break;
                case 14:
                    if (instance != null) {
                        instance.placeCallThrough((String) msg.obj);
                    }
                    break;
                case 15:
                    if (instance != null) {
                        instance.processMessage((String) msg.obj, 1, false);
                    }
                    break;
                case 21:
                    if (instance != null) {
                        instance.processMessage((String) msg.obj, 0, true);
                    }
                    break;
                case 7:
                    if (instance != null) {
                        instance.exitService();
                        Log.w("DialerService", "service stopped");
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    final class ShowNotificationRunnable implements Runnable {
        String displayName;
        String number;
        String message;
        String groupId;
        String callId;

        final void setNotificationData(String number, String message,
                                       String groupId, String displayName, String callId) {
            this.number = number;
            this.message = message;
            this.groupId = groupId;
            this.displayName = displayName;
            this.callId = callId;
        }

        @Override
        public final void run() {
            String message = this.message;
            // No notification is shown while the matching one-to-one chat or group chat is on
            // screen. Any pending one for that conversation is cancelled instead.
            if (MessageFragment.isOpen &&
                    groupId.length() == 0 &&
                    number.equalsIgnoreCase(MessageFragment.currentNumber)) {
                MessageNotifier.getInstance().cancelNotification(number);
                return;
            } else if (MessageFragmentGroup.isOpen &&
                    groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
                MessageNotifier.getInstance().cancelNotification(groupId);
                return;
            }

            if (message.startsWith("sticker:{{")) {
                message = "You have received a sticker";
            } else if (ImsContactChecker.isLocationRequest(message)) {
                message = getString(com.az.teleport.R.string.youHaveReceivedLocationRequest);
            } else if (message.startsWith("location:{{")) {
                message = getString(com.az.teleport.R.string.you_have_received_location_tap_to_see_it);
            } else if (message.startsWith("sendFILE:{{{")) {
                if (message.contains("{{text/plain}},zipped{{true}}")) {
                    return;
                }
                message = getString(com.az.teleport.R.string.you_have_received_file_tap_to_see_it);
            } else if (message.startsWith("contact:{{")) {
                message = getString(com.az.teleport.R.string.contactInfoReceived);
            } else {
                // Text after the first "_:::*:::_" marker is dropped before display. For example,
                // "hi_:::*:::_x" becomes "hi'".
                if (message.contains("_:::*:::_")) {
                    message = message.substring(0, message.indexOf("_:::*:::_")) + "'";
                }
            }

            Log.w("NotificationTest", "Current Count: " + MessageNotifier.getInstance().notifications.size() + " call id:  " + callId);

            // A null callId always appends a new entry. A known callId only replaces the message
            // text of its existing entry, so repeated updates for one call do not stack.
            if (callId == null || MessageNotifier.getInstance().indexOf(callId) == -1) {
                MessageNotifier.getInstance().notifications.add(
                        new MessageNotification(message, callId, TextUtils.isEmpty(groupId) ? number : groupId, TextUtils.isEmpty(groupId) ? "" : number, !TextUtils.isEmpty(groupId)));
            } else {
                MessageNotifier.getInstance().notifications.get(MessageNotifier.getInstance().indexOf(callId)).message = message;
            }
            Log.i("DialerService", "ShowNotification - number: "
                    + number
                    + " message: " + message);
            notificationHelper = AppSettings.getInstance(DialerService.this);
            // Only the first message per callId raises the notification and popup. Later ones
            // update the list entry above but show nothing new. ArrayMap accepts a null key, so
            // every null callId after the first is treated as already shown.
            if (!notificationMap.containsKey(callId)) {
                notificationHelper.showMessageNotification(number, MessageNotifier.getInstance().notifications, groupId);
                notificationMap.put(callId, new MessageNotification(message, callId, TextUtils.isEmpty(groupId) ? number : groupId, TextUtils.isEmpty(groupId) ? "" : number, !TextUtils.isEmpty(groupId)));
                if (preferences != null) {
                    if (PrefsStore.getBoolean("POPUP_NOTIFICATION", true)) {
                        if (TextUtils.isEmpty(groupId) ? PrefsStore.getBoolean((number + "POPUP_NOTIFICATION"), true) : PrefsStore.getBoolean((groupId + "POPUP_NOTIFICATION"), true)) {
                            if (!BaseActivity.isPopupVisible()) {
                                BaseActivity.showPopup();
                            }
                        }
                    }
                }
            }
        }
    }

    public final class InitRunnable implements Runnable {
        @Override
        public final void run() {
            // The provider is created only once and reused if this runs again.
            if (sipProvider == null){
                sipProvider = SIPProvider.getInstance(DialerService.this);
            }
            if (!SettingsStore.getBoolean("IS_GROUP_INFO_UPDATED")) {
                EventBroadcaster.broadcast("TYPE_FORCE_LOAD_GROUP_INFO");
            }
            KeyPacketSender.provider = sipProvider;
            callProcessor.sipProvider = sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = sipProvider;
            MessageNotifier.getInstance().sipProvider = sipProvider;
            sipProvider.signupManager.profileHandler = callProcessor;
            MessageFileHelper.sipProvider = sipProvider;
            // Each collaborator gets the provider and the profile handler before start(), so none
            // of them sees a null provider once signalling begins.
            sipProvider.start();
        }
    }

    final class LastContactLoadTask extends AsyncTask {
        private LastContactLoadTask() {
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            return loadLastContacts();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private Void loadLastContacts() {
            // isStopping doubles as a re-entry guard. While one load is running, a second call
            // returns at once without touching the contact fields.
            if (isStopping) {
                return null;
            }
            isStopping = true;
            // Readers see a null contactGroups until the reload below completes.
            contactGroups = null;
            try {
                Thread.sleep(500);
            } catch (Exception e_2) {
                e_2.printStackTrace();
            }
            DialerService service = DialerService.this;
            try {
                ObjectInputStream stream = new ObjectInputStream(service.openFileInput("LAST_CONTACT.txt"));
                contactNumbers = (List<String>) stream.readObject();
                stream.close();
                if (contactNumbers != null) {
                    Log.i("DialerService", "lastContact loaded. size: " + contactNumbers.size());
                } else {
                    Log.w("DialerService", "lastContact loaded and is null: ");
                }
                // Whatever happens while reading, contactNumbers is never left null. A missing
                // file, an unreadable file or a stored null all fall back to an empty
                // CopyOnWriteArrayList.
                if (contactNumbers == null) {
                    contactNumbers = new CopyOnWriteArrayList<>();
                }
            } catch (Exception e_2) {
                e_2.printStackTrace();
                if (contactNumbers == null) {
                    contactNumbers = new CopyOnWriteArrayList<>();
                    Log.w("DialerService", "lastContact loaded in exception. size: " + contactNumbers.size());
                }
            }
            contactGroups = ContactUtils.loadNumberMap(instance);
            try {
                // Wakes one thread waiting on syncLock once both contact fields are set. Any
                // failure here is ignored so the guard below is still cleared.
                synchronized (syncLock) {
                    syncLock.notify();
                }
            } catch (Exception e_2) {
            }

            // Must be cleared last, or every later load would return early.
            isStopping = false;
            return null;
        }
    }

    final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            AppLog.e(state + " " + incomingNumber);
            // State 0 (idle) clears the flag; ringing (1) and off-hook (2) both count as being in
            // a call.
            if (state == 0) {
                isInCall = false;
            } else {
                isInCall = true;
            }
            // gsmCallActive is changed only while the SIP call is at 200 OK. An off-hook change
            // during any other SIP state leaves it untouched.
            if (state == 2) {
                if (sipProvider != null) {
                    if (SIPProvider.callState == CallState._200_OK) {
                        SIPProvider.gsmCallActive = true;
                        return;
                    }
                }
            }
            if (state == 0) {
                if (sipProvider != null) {
                    if (SIPProvider.callState == CallState._200_OK) {
                        SIPProvider.gsmCallActive = false;
                    }
                }
            }
        }
    }

    public final class LocalBinder extends Binder {
        /**
         * Returns the static instance rather than the enclosing service, so it can be null when no
         * service is running.
         */
        static DialerService getService() {
            return instance;
        }
    }
}
