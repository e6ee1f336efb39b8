package com.elvalio.itelmobiledialer.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.databaseentry.ContactRecord;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver;
import com.elvalio.itelmobiledialer.ims.Burner;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.ims.messages.retry.RetryScheduler;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.processor.contactblock.CallProcessor;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper.ErrorPairCallback;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper.ImageUpdateCallback;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper.ProfileUpdateCallback;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper.StringPairCallback;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ConnectivityHelper;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import com.elvalio.itelmobiledialer.util.Notifier;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.StartupHelper;
import com.elvalio.itelmobiledialer.video.VideoConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialerService extends Service implements ImageUpdateCallback, StringPairCallback, ProfileUpdateCallback, ErrorPairCallback {
    public static final Object syncLock = new Object();
    public static String baseUrl = "http://203.0.113.10/teleport/";
    public static volatile MyMultiMap<String, String> contactGroups;
    public static boolean isConnected;
    public static String presenceStatus;
    public static boolean isCallBlocked;
    public static volatile boolean isStarted;
    public static DialerService instance;
    public static DialerType dialerType;
    public static boolean foreground;
    public static volatile boolean isActive;
    public static boolean autoRegistering;
    public static volatile boolean isLoggedIn;
    public static boolean isCallTrying;
    public static Object lock;
    static ArrayList<String> activeNumbers;
    public static volatile SIPProvider sipProvider;
    public static boolean isInCall;
    public static boolean isOutgoingCall;
    private static volatile boolean isStopping;
    public static volatile List<String> contactNumbers;
    static boolean isReady;
    public static boolean isCallActive;
    public static boolean isCallEnded;
    public static String password;
    private static boolean isShutdown;

    static {
        // These RTP settings are static, so they apply from class load, before any service
        // instance exists.
        RtpSession.videoEnabled = true;

        RtpSession.opusPayload = 120;
        RtpSession.pcmaPayload = 8;
        // isStarted starts true at class load and is cleared only in onDestroy.
        isStarted = true;
        dialerType = DialerType.EXPRESS_PLATINUM;
        instance = null;
        isActive = true;
        isLoggedIn = false;
        foreground = false;
        lock = new Object();
        isReady = true;
        presenceStatus = "";
        password = "";
        isCallTrying = true;
        isCallEnded = false;
        autoRegistering = false;
        isInCall = false;
        isShutdown = false;
        isOutgoingCall = false;
        isStopping = false;
        isCallBlocked = true;
        activeNumbers = new ArrayList<>();
    }

    public boolean isDialing;
    public ServiceHandler handler;
    public String currentDialedNumber;
    public ArrayList<String> fileList;
    public ArrayList<String> pendingList;
    public Notifier notificationHelper;
    public SharedPreferences preferences;
    public StunInfo stunInfo;
    DebugLogger messageLogger;
    ShowNotificationRunnable notificationRunnable;
    CallProcessor callProcessor;
    androidx.b.a_2<String, NotificationEntry> notificationMap;
    ExecutorService executor;
    AudioManager audioManager;
    BroadcastReceiver outgoingCallReceiver;
    Runnable pinRequestRunnable;
    Runnable pinSubmitRunnable;
    public Runnable closeRunnable;
    long lastChangeTime;
    long lastSyncTime;
    long retryIntervalMs;
    int subscribeSequence;
    String searchQuery;
    String statusMessage;
    AlertDialog alertDialog;
    public volatile LatLng lastLocation;
    private ContentResolver contentResolver;
    private final IBinder binder;
    private CallStateListener callStateListener;
    private ConnectivityHelper connectivityHelper;
    private ArrayList<String> fileMessageIds;
    private ContactRecord contactRecord;
    private final ContentObserver contactsObserver;
    private BroadcastReceiver shutdownReceiver;
    private BroadcastReceiver contactSearchReceiver;
    private BroadcastReceiver storageReceiver;

    public DialerService() {
        this.handler = null;
        this.binder = new LocalBinder();
        this.callStateListener = new CallStateListener((byte) 0);
        this.currentDialedNumber = "";
        this.fileList = new ArrayList<>();
        this.outgoingCallReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Any broadcast on this action sets isShutdown, and nothing is read from the
                // intent.
                DialerService.isShutdown = true;
            }
        };
        this.pinRequestRunnable = new Runnable() {
            @Override
            public final void run() {
                // This does nothing if the provider or its message processor is not yet built.
                if (DialerService.sipProvider != null && DialerService.sipProvider.messageProcessor != null) {
                    DialerService.sipProvider.messageProcessor.sendRequest(100, null);
                }
            }
        };
        this.pinSubmitRunnable = new Runnable() {
            @Override
            public final void run() {
                // This sends whatever TEMP_PIN is stored under request code 101. It reads
                // preferences, so it must not run before onCreate sets them.
                DialerService.sipProvider.messageProcessor.sendRequest(101, DialerService.this.preferences.getString("TEMP_PIN", ""));
            }
        };
        this.closeRunnable = new Runnable() {
            @Override
            public final void run() {
                // A posted close pauses registration through the same path as the
                // stop_registration_and_unpublish extra.
                DialerService.pauseRegistration(DialerService.this);
            }
        };
        this.contactRecord = new ContactRecord();
        this.lastChangeTime = 0L;
        this.lastSyncTime = 0L;
        this.retryIntervalMs = 2000L;
        this.subscribeSequence = 1001;
        // With no Handler, onChange runs on whatever thread delivers the notification. The network
        // and database work is therefore pushed onto a new thread.
        this.contactsObserver = new ContentObserver(null) {
            @Override
            public final boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public final void onChange(boolean b) {
                super.onChange(b);
                // The observer acts only when stunInfo is unset or its IM flag is true. Otherwise
                // it also skips the notifyChange calls below.
                if (DialerService.this.stunInfo == null || DialerService.this.stunInfo.IM) {
                    DialerService.this.lastChangeTime = System.currentTimeMillis();
                    // Changes are throttled by retryIntervalMs (2000 ms). With a last sync at
                    // 10,000 ms, a change at 11,500 ms gives 1,500 and is skipped, while one at
                    // 12,100 ms gives 2,100 and starts a sync. Skipped changes are not queued, so
                    // numbers added inside the window wait for the next change after it.
                    if (DialerService.this.lastChangeTime - DialerService.this.lastSyncTime > DialerService.this.retryIntervalMs) {
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                Log.w("DialerService", "");
                                try {
                                    final ArrayList<String> contactNumbers = new ArrayList<String>(ContactUtils.getContactNumbers(DialerService.instance));
                                    new ArrayList<>(DialerService.contactGroups.keySet());
                                    if (DialerService.sipProvider != null && (!SIPProvider.isPresence || !SIPProvider.isLoggedIn)) {
                                        DialerService.sipProvider.resetLoginTimer(60);
                                        if (DialerService.sipProvider.userSession.isOnline()) {
                                            DialerService.sipProvider.publishPresence(com.elvalio.itelmobiledialer.data.UserSession.getUserName(), com.elvalio.itelmobiledialer.data.UserSession.getTimeOutMinus());
                                        } else {
                                            DialerService.sipProvider.publishPresence("offline", com.elvalio.itelmobiledialer.data.UserSession.getTimeOutMinus());
                                        }
                                        // The pause sits between the presence publish and the
                                        // subscribe loop, so the subscribes go out after the
                                        // publish. It applies only when the publish branch ran.
                                        try {
                                            Thread.sleep(500L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only numbers not already keys of contactGroups go on to be
                                    // grouped and subscribed, so repeated notifications do not
                                    // resubscribe known contacts. A null contactGroups throws
                                    // here, and the catch below drops the whole pass.
                                    contactNumbers.removeAll(DialerService.contactGroups.keySet());
                                    for (int i = 0; i < contactNumbers.size(); ++i) {
                                        DialerService.contactGroups.put(contactNumbers.get(i), ContactUtils.getContactGroup(DialerService.this, contactNumbers.get(i)));
                                        DialerService.contactNumbers.add(contactNumbers.get(i));
                                        final String resolveNumber = NumberFormatter.normalizeNumber(contactNumbers.get(i));
                                        if (DialerService.sipProvider != null && NumberFormatter.isValidNumber(resolveNumber)) {
                                            // The last argument is a prefix plus the millisecond
                                            // clock with its first six digits cut. A 13-digit
                                            // value such as 1234567890123 leaves 7890123.
                                            // subscribeSequence goes up by one for each subscribe
                                            // sent, counting from 1001.
                                            DialerService.sipProvider.sendSubscribe(resolveNumber, 0, DialerService.this.subscribeSequence++, NumberFormatter.newRequestPrefix() + String.valueOf(System.currentTimeMillis()).substring(6));
                                        }
                                        Log.w("DialerService", "alex testing sending subscribe" + contactNumbers.get(i));
                                    }
                                    DataHelper.getInstance(DialerService.instance).refreshSubscriberContacts();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }).start();
                        // lastSyncTime is stamped once the worker thread starts, not when it
                        // finishes. A slow sync can therefore overlap a later one once another
                        // 2000 ms have passed.
                        DialerService.this.lastSyncTime = System.currentTimeMillis();
                    }
                    // These six notifications fire on every accepted change, even when the
                    // throttle skipped the sync. Observers of the app's own tables refresh on each
                    // contact edit.
                    DialerService.this.getContentResolver().notifyChange(DataHelper.logUri, null);
                    DialerService.this.getContentResolver().notifyChange(DataHelper.contactsUri, null);
                    DialerService.this.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                    DialerService.this.getContentResolver().notifyChange(DataHelper.conversationsUri, null);
                    DialerService.this.getContentResolver().notifyChange(DataHelper.groupsUri, null);
                    DialerService.this.getContentResolver().notifyChange(DataHelper.multipartUri, null);
                }
            }
        };
        this.shutdownReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Exceptions from exitService are swallowed so the device shutdown broadcast is
                // never disrupted.
                try {
                    Log.e("DialerServide", " exit deviceShutdowReceiver");
                    DialerService.this.exitService();
                } catch (Exception ex) {
                }
            }
        };
        this.messageLogger = new DebugLogger("messageQuote");
        this.notificationRunnable = new ShowNotificationRunnable();
        this.pendingList = new ArrayList<>();
        this.contactSearchReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                if ("GET_CONTACT_SEARCH_LIST_ACTION".equals(intent.getAction())) {
                    // Each search request gets its own thread. Results are not ordered against
                    // earlier requests.
                    new Thread(new SearchContactRunnable(intent.getStringExtra("CONTACT_SEARCH_QUERY_NAME"))).start();
                }
            }
        };
        this.searchQuery = "";
        this.alertDialog = null;
        this.storageReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                DialerService.this.showFileTransfers();
            }
        };
        this.statusMessage = "";
        this.lastLocation = null;
    }

    public static void requestBalance() {
        Log.d("Balance","Http Balance Request to server");
        NumberFormatter.sendBalanceRequest();
    }

    @Override
    public final void onError(final String s, final String s2) {
        // Upload progress and download progress below both go to broadcastProgress. The second
        // argument is the percentage.
        Log.i("HTTPFileTransfer", "Upload CallerID: Percentage: " + s2);
        this.broadcastProgress(s, s2);
    }

    @Override
    public final void onPair(final String s, final String s2) {
        Log.i("HTTPFileTransfer", "Download CallerID: Percentage: " + s2);
        this.broadcastProgress(s, s2);
    }

    @Override
    public void onCreate() {

        Log.i("DialerService", "onCreate() called");
        // Without the needed permissions, the service opens the permission screen and stops before
        // any field is set up. onDestroy still runs afterwards, so its null checks must cover the
        // skipped setup.
        if (!PermissionHelper.hasRequiredPermissions(this)) {
            Log.i("SplashScreenActivity", "Required permissions not granted. Requesting permissions.");
            final Intent intent = new Intent(this, StartupPermissionsActivity.class);
            intent.putExtra("activity_opened_from", DialerService.class.getCanonicalName());
            intent.addFlags(268435456); // Need to detect launching app from outside activity context
            startActivity(intent);
            this.stopSelf();
            return;
        }

        // The pool is fixed at 10 threads. Extra tasks wait in its queue instead of starting more
        // threads.
        this.executor = Executors.newFixedThreadPool(10);
        this.preferences = this.getSharedPreferences("AcmeDialer", 0);
        this.fileMessageIds = new ArrayList<String>();
        // isCallTrying is true only on the very first launch. The stored flag is cleared right
        // after reading, so every later creation sees false.
        DialerService.isCallTrying = this.preferences.getBoolean("first_launch", true);
        this.preferences.edit().putBoolean("first_launch", false).apply();
        this.connectivityHelper = new ConnectivityHelper(this);
        DialerService.autoRegistering = false;
        instance = this;
        // Priority 10 is THREAD_PRIORITY_BACKGROUND. All posted runnables share this one looper
        // and run in order.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments", 10);
        thread.start();
        this.handler = new ServiceHandler(thread.getLooper());
        new Intent(this, DialerService.class).putExtra("stop_registration_and_unpublish", "");
        this.startCleanupTask();
        ((TelephonyManager) this.getSystemService("phone")).listen(this.callStateListener, 32);
        final IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
        final IntentFilter intentFilter2 = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.countReceiver, intentFilter2);
        final IntentFilter intentFilter3 = new IntentFilter("com.elvalio.itelmobiledialer.dataAndStorageIntent");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.storageReceiver, intentFilter3);
        final IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("GET_CONTACT_SEARCH_LIST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.contactSearchReceiver, intentFilter4);

        this.registerReceiver(this.outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        this.registerReceiver(this.shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        // This watches the whole contacts tree, including descendant URIs, so any contact row
        // change reaches contactsObserver.
        this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactsObserver);
        final CallProcessor callProcessor = new CallProcessor(this);
        this.callProcessor = callProcessor;
        final IntentFilter intentFilter5 = new IntentFilter();
        intentFilter5.addAction("CONTACT_BLOCK_ACTION");
        intentFilter5.addAction("CONTACT_UNBLOCK_ACTION");
        intentFilter5.addAction("GET_BLOCK_CONTACT_LIST_ACTION");
        LocalBroadcastManager.getInstance(callProcessor.context).registerReceiver(callProcessor.contactBlockReceiver, intentFilter5);
        this.notificationMap = new androidx.b.a_2<>();
        this.connectIfReady();
        this.contentResolver = this.getContentResolver();
        final IntentFilter intentFilter6 = new IntentFilter();
        intentFilter6.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.connectivityReceiver, intentFilter6);
        final IntentFilter intentFilter7 = new IntentFilter();
        intentFilter7.addAction("android.intent.action.TIME_SET");
        intentFilter7.addAction("android.intent.action.TIMEZONE_CHANGED");
        this.registerReceiver(this.timeSyncReceiver, intentFilter7);
        DialerService.presenceStatus = "available";
        // VideoConfig is read from preferences only when video is supported.
        if (!VideoConfig.isSupported()) {
            VideoConfig.enabled = false;
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this, "Video calling not supported in this device", 1).show();
        } else {
            VideoConfig.enabled = true;
            VideoConfig.init(preferences);
        }
        new StartupHelper(this);
        try {
            // This runs only when the session reports a pending migration. Any exception here is
            // logged and creation carries on.
            if (com.elvalio.itelmobiledialer.data.UserSession.needsMigration()) {
                // File messages left in transfer are marked as failed
                final DataHelper failedMsgsHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    // Observers are told only when at least one row changed. Each update has its
                    // own try, so a failure in one does not stop the others.
                    if (failedMsgsHelper.database.update("messages", values, "filepath not null and deliverystatus = 2", null) > 0) {
                        failedMsgsHelper.notifyMessageChange();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DataHelper gstnMessageHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (gstnMessageHelper.database.update("messages", values, "filepath not null and deliverystatus = -1", null) > 0) {
                        gstnMessageHelper.notifyMessageChange();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DataHelper groupFileHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (groupFileHelper.database.update("messages", values, "filepath not null and deliverystatus = 2", null) > 0) {
                        groupFileHelper.notifyMessageChange();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DataHelper gstnGroupHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (gstnGroupHelper.database.update("messages", values, "filepath not null and deliverystatus = -1", null) > 0) {
                        gstnGroupHelper.notifyMessageChange();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeyRequestReceiver.registerReceiver(this);

        if (com.elvalio.itelmobiledialer.data.UserSession.isTestMode()) {

            Log.w("Test", "Starting from dialerservice");
            RetryScheduler.getInstance(this).scheduleRetry();

            Burner.getInstance(this).rescheduleCheck();

        }
        this.audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        Log.i("DialerService", "onStartCommand: startId:" + String.valueOf(intent));
        if (intent != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            pauseRegistration(DialerService.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (intent.hasExtra("got_push")) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (DialerService.sipProvider != null && !SIPProvider.getInstance().isSwitchIpIntAndPortInvalid() && !SIPProvider.isPresence) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                DialerService.sipProvider.resetLoginTimer(60);
                            }
                            // Registration is resumed only when it is both paused and ready to
                            // resume. A missing provider is rebuilt through connectIfReady
                            // instead.
                            if (DialerService.sipProvider != null && DialerService.sipProvider.isRegistrationPaused() && DialerService.sipProvider.isReadyToResume()) {
                                Log.i("DialerService", "GOT_PUSH resuming registration");
                                DialerService.sipProvider.resumeRegistration();
                            } else if (DialerService.sipProvider == null) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                                connectIfReady();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // The delayed close is armed only while the dialer UI is not open, so a push
                // received while the user is in the app never pauses registration.
                if (!this.isDialerOpen()) {
                    try {
                        // Any pending close is removed before posting a new one. Each push
                        // restarts the 15 s countdown to pauseRegistration, and only one close is
                        // ever pending.
                        this.handler.removeCallbacks(this.closeRunnable);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.handler.postDelayed(this.closeRunnable, 15000L);
                }
            } else {
                // Any intent without got_push clears isDialing, including one that only asked to
                // stop registration.
                this.isDialing = false;
            }
        }
        // The value 1 is START_STICKY. After the process is killed, the system may restart the
        // service with a null intent, which is why the intent is checked above.
        return 1;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        Log.w("DialerService", "onDestroy");
        final AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        // Mode 0 is MODE_NORMAL, which hands the audio route back from any call mode.
        audioManager.setMode(0);
        DialerService.isStarted = false;
        if (this.preferences != null) {
            this.preferences.edit().putBoolean("DIALER_OPEN", false).apply();
        }
        Notifier notificationHelper;
        if ((notificationHelper = this.notificationHelper) != null) {
            notificationHelper.notificationManager.cancelAll();
        }
        this.stopForeground(true);
        if (this.callProcessor != null) {
            final CallProcessor callProcessor = this.callProcessor;
            LocalBroadcastManager.getInstance(callProcessor.context).unregisterReceiver(callProcessor.contactBlockReceiver);
        }
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            // Listening with 0 (LISTEN_NONE) detaches the listener registered in onCreate.
            telephonyManager.listen(this.callStateListener, 0);
        }
        // One try covers every unregister and exitService. An exception from any step skips the
        // steps after it, but instance is still cleared below.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.countReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.storageReceiver);
            this.unregisterReceiver(this.connectivityReceiver);
            this.unregisterReceiver(this.timeSyncReceiver);
            this.unregisterReceiver(this.shutdownReceiver);
            this.unregisterReceiver(this.outgoingCallReceiver);
            KeyRequestReceiver.unregisterReceiver(this);
            this.getApplicationContext().getContentResolver().unregisterContentObserver(this.contactsObserver);
            this.exitService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DialerService.instance = null;
        Log.w("DialerService", "Dialer service destroyed");
        super.onDestroy();
    }

    final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        CallStateListener(byte b) {
            this();
        }

        @Override
        public final void onCallStateChanged(final int i, final String serial) {
            super.onCallStateChanged(i, serial);
            AppLog.e(i + " " + serial);
            // State 0 is CALL_STATE_IDLE. Ringing and off-hook both count as in a call.
            if (i == 0) {
                DialerService.isInCall = false;
            } else {
                DialerService.isInCall = true;
            }
            // gsmCallActive changes only while a SIP call is at 200 OK. State 2 (off-hook) sets
            // it, and idle clears it.
            if (i == 2 && DialerService.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                SIPProvider.gsmCallActive = true;
            } else if (i == 0 && DialerService.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                SIPProvider.gsmCallActive = false;
            }
        }
    }

    public final class InitRunnable implements Runnable {
        @Override
        public final void run() {
            // The provider is created only once. A later run reuses the existing instance and just
            // rewires it.
            if (DialerService.sipProvider == null) {
                DialerService.sipProvider = SIPProvider.newInstance(DialerService.this);
            }

            // A group-info reload is broadcast until the IS_GROUP_INFO_UPDATED flag is set.
            if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")) {
                EventBroadcaster.broadcast("TYPE_FORCE_LOAD_GROUP_INFO");
            }

            // Every holder must get the provider before start(), so nothing started by it sees a
            // stale or null reference. The messageProcessor must already exist when the provider
            // is built.
            KeyPacketSender.provider = DialerService.sipProvider;
            DialerService.this.callProcessor.sipProvider = DialerService.sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = DialerService.sipProvider;
            MessageNotifier.getInstance().sipProvider = DialerService.sipProvider;
            DialerService.sipProvider.messageProcessor.callProcessor = DialerService.this.callProcessor;
            MessageFileHelper.sipProvider = DialerService.sipProvider;
            DialerService.sipProvider.start();
        }
    }

    public final class LocalBinder extends Binder {
        /**
         * This returns the static instance, not the binder's owner. It is null before onCreate
         * finishes and after onDestroy.
         */
        static DialerService getService() {
            return DialerService.instance;
        }
    }
}
