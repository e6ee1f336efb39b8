package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.ims.LocationHelper;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.messages.MessageDispatcher;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.FileMessageParser;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.TaskTrigger;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.LocalBroadcaster;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDb;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class DialerService extends Service  implements ProfileImageHelper.ImageUpdateCallback, ProfileImageHelper.StringPairCallback, ProfileImageHelper.ProfileUpdateCallback, ProfileImageHelper.ErrorPairCallback {

    public static volatile List<String> lastContactList;
    public static volatile MyMultiMap<String, String> lastContactMap;
    public static boolean serviceActive;
    public static boolean serviceReady;
    public static volatile SIPProvider sipProvider;
    public static boolean registrationPending;
    public static boolean reconnectPending;
    public static boolean callActive;
    public static boolean syncPending;
    public String pendingNumber;
    public SharedPreferences preferences;
    public StunInfo stunInfo;
    androidx.b.a_2<String, SessionEntry> sessionMap;
    ExecutorService executor;
    AudioManager audioManager;
    public ServiceHandler handler = null;
    public ArrayList<String> outgoingCallList = new ArrayList<>();
    Runnable sendTempPinRunnable = new Runnable() {
        @Override
        public final void run() {
            // TEMP_PIN is read when the runnable runs, defaulting to an empty string. sipProvider
            // must be set by then.
            DialerService.sipProvider.requestSender.send(101, DialerService.this.preferences.getString("TEMP_PIN", ""));
        }
    };
    ShowNotificationRunnable notificationRunnable = new ShowNotificationRunnable();
    public volatile LatLng myLocation = null;

    public enum CallConnectedFrom {
        ACCEPT,
        M200OK
    }

    // Creates the SIP provider if needed and hands it to the components that use it.
    public final class SipInitRunnable implements Runnable {
        @Override
        public final void run() {
            if (DialerService.sipProvider == null) {
                DialerService.sipProvider = SIPProvider.getInstance(DialerService.this);
            }
            // Group info is force-loaded only while the stored flag is false.
            if (!SettingsStore.getBoolean("IS_GROUP_INFO_UPDATED")) {
                TaskTrigger.trigger("TYPE_FORCE_LOAD_GROUP_INFO");
            }
            // Every holder gets the same provider before initialize() runs, so initialize sees
            // them all wired. The provider is created only once per process.
            KeyPacketSender.sipProvider = DialerService.sipProvider;
            DialerService.this.callProcessor.sipProvider = DialerService.sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = DialerService.sipProvider;
            ServiceCallHelper.getInstance().sipProvider = DialerService.sipProvider;
            // Must precede initialize() so the request sender has the call processor when it
            // starts.
            DialerService.sipProvider.requestSender.callProcessor = DialerService.this.callProcessor;
            MessageDispatcher.sipProvider = DialerService.sipProvider;
            DialerService.sipProvider.initialize();
        }
    }

    public final class LocalBinder extends Binder {
        static DialerService getService () {
            // Returns the running service instance
            return DialerService.instance;
        }
    }


    public final void showFileTransfers() {
        try {

            if (NumberFormatter.isOnline(this)) {
                if (PermissionHelper.PermissionChecker.with(this).isGranted()) {
                    List<MessageEntry> messages = DataHelper.getInstance().getFailedMessages();
                    MessageEntry entry;
                    boolean isFileMessage = false;
                    // The update clause also runs after "continue", so conversationsUri is
                    // notified once per failed message, skipped or not.
                    for (Iterator<MessageEntry> iterator = messages.iterator(); iterator.hasNext(); this.getContentResolver().notifyChange(DataHelper.conversationsUri, null)) {
                        entry = iterator.next();
                        if (entry.lookupKey.contains(",fileType")) {
                            isFileMessage = true;
                        }
                        String fileInfo = FileMessageParser.extractFileInfo(entry.lookupKey);
                        // Splits on the literal "[{#". With "a[{#b.jpg" the name is "b.jpg".
                        // Without the marker the whole text is used. Any parts after the second
                        // are ignored.
                        String[] splittedKey = fileInfo.split("\\[\\{\\#");
                        String lastPortion = splittedKey[0];
                        if (splittedKey.length >= 2) {
                            lastPortion = splittedKey[1];
                        }
                        File file = new File(ProfileImageHelper.getReceivedMediaDirectory(), lastPortion);
                        // Only files that resolve inside the received-media directory are
                        // uploaded. Skipped entries keep their status and path. An IOException
                        // from path resolution reaches the outer catch and ends the whole loop,
                        // not just this entry.
                        if (!isInsideDirectory(new File(ProfileImageHelper.getReceivedMediaDirectory(), "."), file)) {
                            continue;
                        }
                        // The status and path are written before the upload starts, and only for
                        // entries that passed the directory check.
                        DataHelper.getInstance().updateCallerDeliveryStatus(entry.groupId, (short) 2);
                        DataHelper.getInstance().updateFilePath(entry.groupId, file.getAbsolutePath());

                        UserSession.getUserName();
                        UserSession.getPin();
                        FailedMessageHandler.uploadFile(fileInfo, file, entry.groupId, !TextUtils.isEmpty(entry.number), this, this, isFileMessage, (isFileMessage ? 3 : 1));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both paths are made canonical so ".." segments and symlinks are resolved before comparing.
     * The separator is appended so a sibling with a shared prefix does not pass: with base "/m",
     * "/m2/a" fails while "/m/a" passes. The base directory itself never passes, since "/m" does
     * not start with "/m/".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    public final void notifyVideoStatus(String callID, int videoStatus) {
        Log.e("DialerService", "changeVideoStatus: number: " + callID + " videoEnabled: " + videoStatus);
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra("video_status_number", callID);
        intent.putExtra("video_status", videoStatus);
        // LocalBroadcastManager delivers only within this process. Receivers must listen for this
        // action string.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void logVideoStatus(String callID, String toDownload) {
        Log.e("DialerService", "changeVideoStatus: number: " + callID + " callInfo: " + toDownload);
    }

    public final void broadcastCallConnected(CallConnectedFrom from, String str) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");

        // Any value other than ACCEPT, including null, is reported as "200ok".
        if (from == CallConnectedFrom.ACCEPT) {
            intent.putExtra("callConnectedFrom", "accept");
        } else {
            intent.putExtra("callConnectedFrom", "200ok");
        }

        intent.putExtra("callid", str);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    public static void updateMessageDelivery(String callerID, String from, long toLong) {
        Log.i("DialerService", "CallID: " + callerID + " number : " + from + " delivery time: " + toLong);
        ContentValues values = new ContentValues();
        values.put("callerid", callerID);
        values.put("number", from);
        values.put("delivery_time", toLong);
        // CONFLICT_IGNORE makes the insert return -1 when the row can't be added. The code then
        // updates the delivery time of the existing row for this callerid and number.
        long rowId = MessageStatusDb.writableDb.insertWithOnConflict("message_status_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Log.i("status", "CallID: " + callerID + " number : " + from + " delivery time: " + callerID + " rowAffected: " + rowId);
        if (rowId == -1) {
            values = new ContentValues();
            values.put("delivery_time", toLong);
            rowId = MessageStatusDb.writableDb.updateWithOnConflict("message_status_table", values,
                    "callerid=? and number=?"
                    , new String[]{callerID, from}, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // After the update, rowId holds an affected-row count, not a row id. Any non-negative
        // value, including 0, sends the broadcast and the change notification.
        if (rowId != -1) {
            LocalBroadcaster.broadcastAction("SEEN_DELIVERED_STATUS_UPDATED");
            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
        }
        Log.i("DialerService", "CallID: " + callerID + " number : " + from + " delivery time: " + toLong + " rowid: " + rowId);
    }

    public final void postNotification(String from, String title, String body, long timestamp, String extra) {
        // Gives a 24-hour "HH:mm" string, e.g. 13:05, in the device's default time zone.
        // Locale.ENGLISH keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(timestamp));
        // A single runnable is reused, so a second call before it runs replaces the data the first
        // post will show. handler starts null and must be assigned before this is called.
        notificationRunnable.setData(from, title, body, time, extra);
        handler.post(notificationRunnable);
    }

    public static void resetCallPending() {
        SIPProvider.callPending = false;
    }

    // Looks up the current location when both location permissions are granted.
    public final void fetchMyLocation() {
        PermissionHelper.LocationPermissionChecker checker = PermissionHelper.LocationPermissionChecker.with(this);
        if (androidx.core.content.b.a(checker.context, "android.permission.ACCESS_FINE_LOCATION") == 0
                && androidx.core.content.b.a(checker.context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            LocationHelper.LocationListener listener = new LocationHelper.LocationListener() {
                @Override
                public final void onLocationReceived(Location location) {
                    // A null location clears any earlier value rather than keeping it.
                    if (location != null) {
                        DialerService.this.myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        Log.w("DialerService",
                                "MyLocation: Lat:" + DialerService.this.myLocation.latitude + " Long: " + DialerService.this.myLocation.longitude);
                        return;
                    }
                    DialerService.this.myLocation = null;
                    Log.e("DialerService", "MyLocation: is null");
                }
            };
            // A failure here leaves myLocation as it was.
            try {
                new LocationHelper().requestLocation(this, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void sendCandidateCallId(String stunIp, String encCallID) {
        broadcastStringArray("send_candidate_callid", new String[]{stunIp, encCallID});
    }

    private void broadcastStringArray(String key, String[] array) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, array);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Maps the SIP failure code and reason text to the dialog shown to the user.
    public final void showCallError(int reason, String description) {
        ByteArray reasonBystr = new ByteArray(description);
        ByteArray errorReason = new ByteArray(300);
        int offset = reasonBystr.iTelStrstr("Reason: SIP");
        // errorReason stays empty unless the marker is found at an offset above 0.
        if (offset > 0) {
            reasonBystr.getStrValueUptoSlashR("text=", errorReason, 300);
        }


        // The first match wins, so the order of these checks decides the dialog. Matching is exact
        // in case and spacing. Only the call-limit check also searches the full description.
        if (errorReason.toString().contains("Originating client not found")) {
            reason = 404;
        } else if (errorReason.toString().contains("Service Unavailable")) {
            reason = 1000;
        } else if (description.contains("crossed max allowed concurrent number of call") || errorReason.toString().contains("Call Limit Exceeded")) {
            reason = 809;
        } else if (errorReason.toString().contains("Client  balance is Zero or Negative") || errorReason.toString().contains("Client Does not have sufficient balance to make call")) {
            reason = 1003;
        } else if (errorReason.toString().contains("Client Does Not Have Rate For")) {
            reason = 1001;
        } else {
            // A 403 becomes 1000 only when no reason text matched. Then the server's text is
            // shown, not a fixed dialog.
            if (reason == 403) {
                reason = 1000;
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (reason) {
            case 408: //time out
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.TIME_OUT);
                startActivity(intent);
                break;

            case 503: //service unavailable
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SERVICE_UNAVAILABLE);
                startActivity(intent);
                break;

            case 486: //busy
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.BUSY);
                startActivity(intent);
                break;

            case 404: //invalid number
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INVALID_NUMBER);
                startActivity(intent);
                break;

            case 403: //forbidden
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.FORBIDDEN);
                startActivity(intent);
                break;

            case 1003:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INSUFFICIENT_BALANCE);
                startActivity(intent);
                break;

            case 809:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
                startActivity(intent);
                break;

            case 1001:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.DESTINATION_NOT_ALLOWED);
                startActivity(intent);
                break;

            case 1000:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.ERROR_REASON);
                intent.putExtra("KEY_DIALOG_MESSAGE", errorReason.toString());
                startActivity(intent);
                break;

            // Codes not listed here show no dialog at all.
            default:
                break;
        }

    }

    /**
     * True when BlockContactDb reports the number as blocked.
     */
    public static boolean isValidNumber(String str) {
        return BlockContactDb.isBlocked(str);
    }

    private void postUiUpdate() {
        handler.post(new UiUpdateRunnable());
    }

    // Chooses between VoIP and call-through depending on the network and the user's settings.
    private void placeCall(String number, int callType, boolean isVideo) {
        try {
            // While a call is in any of these states, no new call is placed. The call-limit dialog
            // is shown instead.
            if (SIPProvider.callState != CallState.TRYING && SIPProvider.callState != CallState._180_RING
                    && SIPProvider.callState != CallState._183_PROGRESS && SIPProvider.callState != CallState._200_OK
                    && SIPProvider.callState != CallState.INCOMING && SIPProvider.callState != CallState.INVITE) {
                // "use_mobile_data" defaults to true, so a call over mobile data is refused only
                // after the user turns it off.
                if (NumberFormatter.isMobileDataConnected(this) && !preferences.getBoolean("use_mobile_data", true)) {
                    handler.post(new MobileDataDisabledRunnable());
                    return;
                }
                // Without call-through, a call is placed only when the network is up and VoIP is
                // on. Otherwise the method returns without placing a call or showing anything.
                if (NumberFormatter.isNetworkConnected(this) && !SIPProvider.getConfig().CALLTHROUGH && SIPProvider.getConfig().VOIP) {
                    makeVoipCall(number, callType, isVideo);
                    return;
                }
                if (SIPProvider.getConfig().CALLTHROUGH) {
                    // Because && binds tighter than ||, this reads (provider present and VoIP not
                    // ready) or no network. With no provider and a live network it falls through
                    // to the Wi-Fi and mobile preferences.
                    if (sipProvider != null && !SIPProvider.voipReady || !NumberFormatter.isNetworkConnected(this)) {
                        makeCallThrough(number);
                        return;
                    }
                    // Both preferences default to their VoIP choice, so an unset preference on
                    // Wi-Fi or mobile data means a VoIP call.
                    if (NumberFormatter.isWifiConnected(this) && preferences.getInt("wifion", com.az.teleport.R.id.wifi_on_voip)
                            == com.az.teleport.R.id.wifi_on_voip) {
                        makeVoipCall(number, callType, isVideo);
                        return;
                    }
                    if (NumberFormatter.isWifiConnected(this) && preferences.getInt("wifion", com.az.teleport.R.id.wifi_on_voip)
                            == com.az.teleport.R.id.wifi_on_call_through) {
                        makeCallThrough(number);
                        return;
                    }
                    if (NumberFormatter.isMobileDataConnected(this) && preferences.getInt("gon", com.az.teleport.R.id.g_on_voip)
                            == com.az.teleport.R.id.g_on_voip) {
                        makeVoipCall(number, callType, isVideo);
                        return;
                    }
                    if (NumberFormatter.isMobileDataConnected(this) && preferences.getInt("gon", com.az.teleport.R.id.g_on_voip)
                            == com.az.teleport.R.id.g_on_call_through) {
                        makeCallThrough(number);
                    }
                }
                return;
            }
            Intent intent = new Intent();
            intent.setClass(this, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRefreshThread() {
        new RefreshThread().start();
    }

    private void openMessageScreen(String number) {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", formatNumber(number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // REORDER_TO_FRONT brings an existing message screen forward. openSmsScreen does not set
        // this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openSmsScreen(String number) {
        DebugLogger.log("ds startsms");
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", formatNumber(number));
        intent.putExtra("KEY_SMS_SIGNAL", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void refreshBalance() {
        // The shown balance is cleared first. A query is sent only when a provider exists.
        updateBalance("", SIPProvider.BalanceSource.OTHERS);
        if (sipProvider != null) {
            sipProvider.sendBalanceQuery();
        }
    }

    private void runMessageTask(String number, String message) {
        executor.execute(new MessageTask(message, number));
    }

    private void sendNewMessage(String message) {
        // System.nanoTime makes ids from the same user differ between calls in this process.
        String messageId = NumberFormatter.getIdPrefix() + UserSession.getUserName() + System.nanoTime();
        executor.execute(new NewMessageTask(messageId, message));
    }

    private void runSyncTask() {
        executor.execute(new SyncTask());
    }

    private void runStatusTask() {
        executor.execute(new StatusTask());
    }

    private void runGroupTask(String groupId, String data) {
        executor.execute(new GroupTask(data, groupId));
    }

    private void runGroupUpdateTask(String groupId, String data) {
        executor.execute(new GroupUpdateTask(data, groupId));
    }

    private void startOutgoingCall(String number, String callId, boolean isVideo) {
        // The list is emptied before the call thread starts. The call log entry is written while
        // that thread may already be running.
        outgoingCallList.clear();
        new OutgoingCallThread(callId, number, isVideo).start();
        insertCallLog("outgoing", number, callId, isVideo);
    }

    private void startOutgoingCallWithCode(String number, String callId) {
        outgoingCallList.clear();
        new TypedOutgoingCallThread(callId, number).start();
        insertCallLogWithCode("outgoing", number, callId, "264");
    }

    private void runNumberTask(String number) {
        executor.execute(new NumberTask(number));
    }

    private void postNumberUpdate(String number) {
        handler.post(new NumberUpdateRunnable(number));
    }

    private void openGroupChat(String groupId) {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("group_id", groupId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Clears cached contact data and subscribes again to rebuild the contact directory.
    private void sendManualSubscription() {
        Log.w("DialerService", "Sending manual subscription");
        Log.w("DialerService", "lastContact deleteLastContactFromFile()");
        try {
            File file = new File("LAST_CONTACT.txt");
            if (file.exists()) {
                file.delete();
            }
            // Lists are cleared before being dropped so any other holder of the same reference
            // also sees them empty.
            if (lastContactList != null) {
                lastContactList.clear();
                lastContactList = null;
            }
            if (lastContactMap != null) {
                lastContactMap.clear();
                lastContactMap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("DialerService", "Deleting old contact data");
        deleteOldContactData();
        Log.w("DialerService", "Populating contact directory");
        // Nothing is rebuilt unless the provider exists and is registered. Old contact data is
        // already deleted by then.
        if (DialerService.sipProvider != null && SIPProvider.registered) {
            SIPProvider provider = DialerService.sipProvider;
            // A fresh subscribe is sent only while the subscription manager is running and not
            // stopped. The directory is repopulated in either case.
            if (provider.subscriptionManager != null && !provider.subscriptionManager.stopped && provider.subscriptionManager.running) {
                DialerService.sipProvider.subscribe();
            }
            DialerService.sipProvider.populateContactDirectory();
        }
    }

    private void startBackgroundSyncThread() {
        new BackgroundSyncThread().start();
    }

    private void startNumberThread(String number) {
        new NumberThread(number).start();
    }

    private void startStatusThread() {
        new StatusThread().start();
    }

    private static void triggerStatusUpdate() {
        if (DialerService.sipProvider != null) {
            // A local copy keeps the statusUpdater check and the update call on one provider
            // object.
            SIPProvider provider = DialerService.sipProvider;
            if (provider.statusUpdater != null) {
                provider.statusUpdater.update();
            }
        }
    }

}
