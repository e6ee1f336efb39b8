package com.elvalio.itelmobiledialer.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.elvalio.itelmobiledialer.calls.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.profile.ErrorPairCallback;
import com.elvalio.itelmobiledialer.profile.ImageUpdateCallback;
import com.elvalio.itelmobiledialer.profile.ProfileUpdateCallback;
import com.elvalio.itelmobiledialer.profile.StringPairCallback;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ChatRefresher;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.Logger;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Bound service that keeps call, login and signalling state in static fields so other components
 * can read it without a binding. It also receives the profile image, string pair, profile update
 * and error callbacks.
 */
public class DialerService extends Service implements ImageUpdateCallback, StringPairCallback,
        ProfileUpdateCallback, ErrorPairCallback {

    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    public static boolean isCallActive;
    public static boolean isCallEnded;
    public static boolean isConnected;
    public static volatile boolean isLoggedIn;
    public static boolean isInCall;
    public static boolean isReady;
    public static boolean isCallBlocked;
    public static boolean isOutgoingCall;
    public static Object lock;
    static boolean isCallTrying;
    static ArrayList<String> activeNumbers;
    private static boolean isShutdown;
    public static boolean foreground;
    public static DialerService instance;
    public static String presenceStatus;
    public static String password;
    public static final Object syncLock;
    public static String baseUrl = "http://203.0.113.10/teleport/";
    public static volatile boolean isActive;
    public static volatile boolean isStarted;
    private static volatile boolean isStopping;
    public static volatile SIPProvider sipProvider;
    public static boolean autoRegistering;
    public static volatile MyMultiMap<String, String> contactGroups;
    public static volatile List<String> contactNumbers;

    public String lastNumber;
    public boolean isDialing;

    public ConcurrentRingtoneHandler handler = null;

    public AppSettings notificationHelper;
    public StunInfo stunInfo;
    public SharedPreferences preferences;

    ShowNotificationRunnable notificationRunnable = new ShowNotificationRunnable();

    BlockContactManager callProcessor;

    AudioManager audioManager;
    private RingtoneDefaults connectivityHelper;
    private final IBinder binder = new LocalBinder();
    private CallStateListener callStateListener = new CallStateListener();
    private ContentResolver contentResolver;
    private SipInitRunnable initTask = new SipInitRunnable();
    private ArrayList<String> recentNumbers = null;
    public ArrayList<String> pendingNumbers = new ArrayList<String>();
    private ArrayList<String> fileMessageIds;
    private BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            // The extras bundle can be null. Only a missed-call count or unseen-message count
            // signal triggers a chat refresh; any other broadcast is ignored.
            if (b != null && (b.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL") ||
                    b.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL"))) {
                ChatRefresher.refresh();
            }
        }
    };
    private boolean isReceiverRegistered = false;

    ExecutorService executor;
    androidx.b.a_2<String, ServiceEntry> notificationMap;
    AlertDialog alertDialog = null;

    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCallState();
        }
    };
    public BroadcastReceiver timeSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // onReceive runs on the main thread, and fetching network time is a network call, so
            // it runs on its own thread.
            new Thread(() -> syncTime()).start();


        }

        private void syncTime() {
            if (NumberFormatter.isNetworkAvailable(DialerService.this)) {

                long now = NumberFormatter.getNetworkTime();
                // Only a positive network time is stored. A zero or negative result leaves the
                // server time unchanged.
                if (now > 0) {

                    UserSession.setServerTime(now);

                    Logger.error("SntpClient", "Time difference: " +
                            UserSession.getTimeDifference());
                }
            }
        }
    };


    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();
                // A null action throws here, and the outer catch absorbs it.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // The time sync and the signalling reset run on separate threads, so a slow
                    // time fetch never delays reconnection.
                    new Thread(() -> syncTime()).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (SIPProvider.started) {
                                    if (sipProvider == null) {
                                        DialerService.this.connect();
                                    }
                                    final SIPProvider provider = sipProvider;
                                    if (provider.initialized) {
                                        // A fresh random nonce is made for each connectivity
                                        // change. When it differs from the stored one, the
                                        // signalling sockets are rebuilt.
                                        final ByteArray nonce = new ByteArray(NumberFormatter.getRandomBytes());
                                        // With no network, the registration and authentication
                                        // flags and the retry count are cleared, so the next
                                        // registration starts from the first attempt.
                                        if (!NumberFormatter.isNetworkAvailable(provider.service)) {
                                            provider.service.setRegistered(false);
                                            provider.service.showStatus(localizedStatusText(3));
                                            SIPProvider.registered = false;
                                            SIPProvider.authenticated = false;
                                            provider.retryCount = 0;
                                        }
                                        if (provider.nonce == null || !provider.nonce.equals(nonce)) {
                                            provider.nonce = nonce;
                                            // Sockets are reset before the active call is
                                            // restarted and registration is rescheduled, so both
                                            // use the rebuilt sockets.
                                            provider.resetSockets(1);
                                            if (provider.hasActiveCall()) {
                                                provider.restartActiveCall();
                                            }
                                            provider.scheduleRegistration(60);
                                            // Move signalling to the configured transport if another one is active
                                            if (SIPProvider.getConfig().useTLSforSignaling && !SIPProvider.tlsActive) {
                                                provider.switchToTls(true);
                                            } else if (SIPProvider.getConfig().useTCPforSignaling && SIPProvider.tlsActive) {
                                                provider.switchToTcp(true);
                                            }
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                // Any failure in the reset thread is only printed, and that thread
                                // ends.
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void syncTime() {
            if (NumberFormatter.isNetworkAvailable(DialerService.this)) {

                long now = NumberFormatter.getNetworkTime();
                // Unlike the copy in timeSyncReceiver, this check also accepts a negative time;
                // only zero is skipped.
                if (now != 0) {
                    UserSession.setServerTime(now);

                    Logger.error("SntpClient", "Time difference: " +
                            UserSession.getTimeDifference());
                }
            }
        }
    };
    Runnable cancelDialogTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing when there is no provider or dialog handler.
            if (sipProvider != null && sipProvider.dialogHandler != null)
                sipProvider.dialogHandler.showDialog(100, null);
        }
    };
    Runnable pinRunnable = new Runnable() {
        @Override
        public void run() {
            // Falls back to an empty PIN when none has been stored.
            String pin = preferences.getString("TEMP_PIN", "");
            sipProvider.dialogHandler.showDialog(101,
                    pin);
        }
    };
    Runnable retryDialogTask = new Runnable() {
        @Override
        public void run() {
            sipProvider.dialogHandler.showDialog(102, null);
        }
    };
    Runnable changeStatusRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.register(UserSession.getUserName(), UserSession.getPassword());
        }
    };
    public Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            shutdownService(DialerService.this);
        }
    };

    final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String arg1) {
            super.onCallStateChanged(state, arg1);
            AppLog.error(state + " " + arg1);
            // Any state other than idle, meaning ringing or off-hook, counts as being in a call.
            if (state == TelephonyManager.CALL_STATE_IDLE)
                isInCall = false;
            else
                isInCall = true;
            // The GSM flag changes only while the SIP call is in the 200 OK state. In every other
            // state it keeps its last value.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK &&
                    sipProvider != null && sipProvider.callState == CallState._200_OK) {
                SIPProvider.gsmCallActive = true;

            } else if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null &&
                    sipProvider.callState == CallState._200_OK) {

                SIPProvider.gsmCallActive = false;
            }
        }
    }


    /**
     * Creates the provider only if none exists, then hands the same instance to every collaborator
     * before start(), so they all hold it once signalling begins.
     */
    public final class SipInitRunnable implements Runnable {
        @Override
        public final void run() {
            if (sipProvider == null)
                sipProvider = SIPProvider.getInstance(DialerService.this);
            if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")) {
                EventBroadcaster.broadcast("TYPE_FORCE_LOAD_GROUP_INFO");
            }

            KeyPacketSender.provider = sipProvider;
            DialerService.this.callProcessor.sipProvider = sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = sipProvider;
            MessageNotifier.getInstance().sipProvider = sipProvider;
            // Assumes the provider already has a dialog handler; a null one would throw here
            // before start() is reached.
            sipProvider.dialogHandler.blockContactManager = callProcessor;
            MessageFileHelper.sipProvider = sipProvider;
            sipProvider.start();
        }
    }

    public final class LocalBinder extends Binder {
        /**
         * Returns the static instance, so it is null until the service has set it.
         */
        static DialerService getService() {
            return instance;
        }
    }

    public enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, APP_SPECIFIC, TEST, BABILON_M}

}
