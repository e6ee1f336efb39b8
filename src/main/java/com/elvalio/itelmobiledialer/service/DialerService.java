/*
 * Runs the dialer's long-lived Android service for SIP calls and instant messages. onCreate opens
 * the stores, starts a background HandlerThread, and registers local and system receivers and a
 * contacts observer. It then builds the SIP provider on a worker thread once an operator code is
 * stored. Screens send commands as local broadcasts, and commandReceiver dispatches them by extra
 * key. The provider calls back into the public methods, which write database rows, post
 * notifications and broadcast to the dial pad and call screens. Much state sits in static fields
 * shared with SIPProvider and the screens, and instance points at this service from onCreate until
 * onDestroy.
 */
package com.elvalio.itelmobiledialer.service;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.model.LatLng;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.callbacks.ErrorCallback;
import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.data.AppStores;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.DisplayNames;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.ContactRecord;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.DialerSettings;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialog;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver;
import com.elvalio.itelmobiledialer.ims.Burner;
import com.elvalio.itelmobiledialer.ims.DraftStore;
import com.elvalio.itelmobiledialer.ims.GroupLookup;
import com.elvalio.itelmobiledialer.ims.ImsContactChecker;
import com.elvalio.itelmobiledialer.ims.ImsExecutor;
import com.elvalio.itelmobiledialer.ims.LocationHelper;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.ims.messages.MessageInfo;
import com.elvalio.itelmobiledialer.ims.messages.retry.RetryScheduler;
import com.elvalio.itelmobiledialer.media.AudioStream;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.PermissionOverlayActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.permissions.extras.OverlayType;
import com.elvalio.itelmobiledialer.processor.SignupManager;
import com.elvalio.itelmobiledialer.processor.SmsHandler;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.processor.contactsearch.SearchContactUtil;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.remote.ImageDownloader;
import com.elvalio.itelmobiledialer.remote.ImageUploader;
import com.elvalio.itelmobiledialer.service.dialerService.CallStatusText;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.model.ResponseSdpInfo;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ChatRefresher;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.FileMessageParser;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.LocationRequester;
import com.elvalio.itelmobiledialer.util.Logger;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;
import com.elvalio.itelmobiledialer.video.VideoConfig;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.GroupStore;
import com.elvalio.itelmobiledialer.xdatabase.LocalBroadcaster;
import com.elvalio.itelmobiledialer.xdatabase.LocationRequestDb.LocationRequestReader;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore.MessageQuery;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDb;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Besides being the service, it receives the file-transfer callbacks. onError carries upload
 * progress and onPair download progress, and sendProgress rebroadcasts both on one intent.
 * onImageUpdated settles a finished download. onProfileUpdated turns a finished upload into the
 * outgoing file message, or into a failed row with a possible retry.
 */
public class DialerService extends Service implements ProfileImageHelper.ImageUpdateCallback, ProfileImageHelper.StringPairCallback,
        ProfileImageHelper.ProfileUpdateCallback, ProfileImageHelper.ErrorPairCallback {

    /**
     * LastContactLoadTask calls notify on this lock once the saved subscription list and the
     * phone-book number map are loaded, which wakes one thread that may be waiting on it.
     */
    public static final Object syncLock = new Object();
    /**
     * Default HTTP server base. onCreate replaces it with the http_base_url preference.
     * setServerUrl replaces it with the http_fallback_url preference when the value it is given is
     * empty or the text null.
     */
    public static String baseUrl = "http://203.0.113.10/teleport/";
    /**
     * Maps phone number to contact group. LastContactLoadTask builds it from the phone book and
     * sets it to null while it loads. The contacts observer extends it with each number that
     * appears in the phone book later.
     */
    public static volatile MyMultiMap<String, String> contactGroups;
    public static boolean isConnected;
    /**
     * Set to available in onCreate, after the provider start has been requested.
     */
    public static String presenceStatus;
    /**
     * Set true when makeVoipCall starts a VoIP call and false when placeCallThrough hands a number
     * to the phone network.
     */
    public static boolean isCallBlocked;
    /**
     * Cleared by onDestroy; the static block sets it true when the class loads.
     */
    public static volatile boolean isStarted;
    /**
     * The live service, set in onCreate and cleared at the very end of onDestroy. LocalBinder,
     * ServiceHandler, the contacts observer and several callbacks reach the service only through
     * this field.
     */
    public static DialerService instance = null;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    /**
     * Whether the app's screens are in front, switched by ServiceHandler messages 10 (true) and 11
     * (false).
     */
    public static boolean foreground;
    public static volatile boolean isActive;
    public static boolean autoRegistering = false;
    public static volatile boolean isLoggedIn;
    public static boolean isCallTrying;
    public static Object lock;
    static ArrayList<String> activeNumbers;

    /**
     * Shared provider, null until InitRunnable creates it and nulled again by closeSipProvider and
     * restartSipProvider. It is volatile because worker threads, the handler thread and the main
     * thread all read it, and most command paths test it for null before use.
     */
    public static volatile SIPProvider sipProvider;

    /**
     * True while the phone's own telephony reports ringing or off-hook, and false once it returns
     * to idle. CallStateListener keeps it current; SIP calls do not touch it.
     */
    public static boolean isInCall = false;
    /**
     * Whether InternationalCallReceiver may hold back the phone's next international call; it turns
     * this off for the call it passes on, and the end of that phone call turns it on again.
     */
    public static boolean allowCallIntercept = true;
    /**
     * Set by placeCallThrough just before it hands the number to the phone's dialer.
     */
    public static boolean isOutgoingCall;

    /**
     * Guard of LastContactLoadTask. A load that starts while another is still running returns at
     * once without touching the lists.
     */
    private static volatile boolean isStopping;

    /**
     * Numbers already subscribed to. LastContactLoadTask reads it from LAST_CONTACT.txt, the
     * contacts observer appends new numbers from its own thread, and saveLastContacts writes it
     * back. The copy-on-write list lets those threads add while others iterate.
     */
    public static volatile List<String> contactNumbers;
    /**
     * Cleared by the last_activity_share command.
     */
    public static boolean isReady;
    public static boolean isCallActive = false;
    public static boolean isCallEnded = false;
    public static String password;
    private static boolean isShutdown;

    static {
        // Class-load defaults: video on, the RTP payload numbers and the starting flag values,
        // several of which repeat the field initialisers. Static fields declared after this block
        // without an initialiser keep the default of their type.
        RtpSession.videoEnabled = true;

        // Opus takes 120 from the dynamic payload range of 96 to 127; PCMA uses the static RTP
        // payload type 8.
        RtpSession.opusPayload = 120;
        RtpSession.pcmaPayload = 8;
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
        // Only a starting value; onCreate overwrites it with the first_launch preference.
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

    /**
     * Cleared by onStartCommand for any intent that carries no got_push extra.
     */
    public boolean isDialing;
    /**
     * ServiceHandler on the background HandlerThread made in onCreate. It is null before that, and
     * stays null when onCreate stops early for missing permissions; onStartCommand and
     * pauseRegistration check for that.
     */
    public ServiceHandler handler = null;
    public String currentDialedNumber;
    /**
     * User names whose profile picture is being downloaded. downloadProfilePicture does not start
     * a second download for a name in the list, and both of its result callbacks remove the name
     * again.
     */
    public ArrayList<String> fileList = new ArrayList<String>();
    public ArrayList<String> pendingList;
    /**
     * The AppSettings helper last used for a notification. onDestroy cancels every notification
     * through it when it is set.
     */
    public AppSettings notificationHelper;
    /**
     * The private preferences file opened in onCreate. The command paths read it for DIALER_OPEN,
     * TEMP_PIN, op_code, the push token and the Wi-Fi and mobile call-routing choices.
     */
    public SharedPreferences preferences;
    /**
     * Account options from SIPProvider.getConfig, loaded by InitRunnable. placeCallThrough checks
     * CALLTHROUGH here. The contacts observer checks IM and treats a null value, before the
     * provider is built, as IM on.
     */
    public StunInfo stunInfo;

	
	/**
	 * Logs message dumps and the quoted-message cursors for incoming and saved messages.
	 */
	DebugLogger messageLogger = new DebugLogger("messageQuote");

    /**
     * One runnable reused for every message notification. setNotificationData fills its fields and
     * the runnable is then posted to handler, which reads the fields only when it runs.
     */
    ShowNotificationRunnable notificationRunnable = new ShowNotificationRunnable();
    /**
     * BlockContactManager. Its receiver serves the block, unblock and block-list actions;
     * InitRunnable gives it the provider, and the provider's sign-up manager uses it as profile
     * handler.
     */
    BlockContactManager callProcessor;
    /**
     * Notifications already shown, keyed by call id. ShowNotificationRunnable shows a notification
     * only for an id not yet in the map, and updates the line text for a known one.
     */
    ArrayMap<String, MessageNotification> notificationMap;
    /**
     * Fixed pool of ten threads for call actions such as placing, accepting, transferring and
     * holding calls, so the main thread that delivers local broadcasts does not run them.
     */
    ExecutorService executor;
    /**
     * Audio manager for the speaker on and off commands from the call screen, fetched at the end
     * of onCreate.
     */
    AudioManager audioManager;
    /**
     * Registered for the app's own outgoing-call broadcast, which placeCallThrough sends;
     * receiving it sets isShutdown.
     */
    BroadcastReceiver outgoingCallReceiver;
    /**
     * Posted 15 s after a push, or after an upload re-registered, while the dialer is closed; it
     * pauses registration. Each post removes the pending one first, so only the latest 15 s window
     * counts.
     */
    public Runnable closeRunnable;
    /**
     * Contact-change debounce: the observer starts a sync thread only when more than
     * retryIntervalMs have passed since the last start. With the 2000 ms default, a change 1500 ms
     * after a start only notifies the URIs, and one 2500 ms after starts a new sync.
     */
    long lastChangeTime = 0L;
    long lastSyncTime;
    long retryIntervalMs = 2000L; //2 seconds
    /**
     * Sequence number of SUBSCRIBE requests. It counts up from 1001, once for each subscribe sent
     * from the contacts observer or from the KEY_SEND_SUBSCRIBE_FOR_NUMBER command.
     */
    int subscribeSequence = 1001;

    String searchQuery;
	/**
	 * Last text handed to setStatusMessage.
	 */
	public String statusMessage;
    AlertDialog alertDialog = null;
    public volatile LatLng lastLocation;
    private ContentResolver contentResolver;
    /**
     * LocalBinder. Its getService is static and returns the instance field, so a bound client gets
     * whichever service is current, or null after onDestroy.
     */
    private final IBinder binder;
    private CallStateListener callStateListener;
    /**
     * RingtoneDefaults, which holds the audio manager, vibrator, ringtone and ring runnable that
     * startRinging and stopRinging drive.
     */
    private RingtoneDefaults connectivityHelper;

	/**
	 * Ids of file messages that have already been picked up for download, so
	 * that repeated deliveries of the same file message are not downloaded
	 * again.
	 */
	private ArrayList<String> fileMessageIds;

    private ContactRecord contactRecord;
    /**
     * Watches the phone's contacts; the constructor builds what a change does.
     */
    private final ContentObserver contactsObserver;
    private BroadcastReceiver shutdownReceiver;
    private BroadcastReceiver contactSearchReceiver;
    private BroadcastReceiver storageReceiver;

    /**
     * Only builds objects: the receivers, runnables and the contacts observer. Registering them,
     * and anything else that needs the service's context, waits for onCreate.
     */
    public DialerService() {
        this.handler = null;
        this.binder = new LocalBinder();
        this.callStateListener = new CallStateListener();
        this.currentDialedNumber = "";
        this.fileList = new ArrayList<>();
        this.outgoingCallReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Set only here; the static block starts it false.
                DialerService.isShutdown = true;
            }
        };
        this.closeRunnable = new Runnable() {
            @Override
            public final void run() {
                // pauseRegistration posts a further task, so the pause itself runs later as a
                // separate task on the handler thread.
                DialerService.pauseRegistration(DialerService.this);
            }
        };
        this.contactRecord = new ContactRecord();
        this.lastChangeTime = 0L;
        this.lastSyncTime = 0L;
        this.retryIntervalMs = 2000L;
        this.subscribeSequence = 1001;
        // Without a Handler, onChange runs directly on the thread that delivers the change instead
        // of being posted to a looper. The heavy sync below goes to a thread of its own.
        this.contactsObserver = new ContentObserver(null) {
            @Override
            public final boolean deliverSelfNotifications() {
                // Changes this process makes to the contacts also reach onChange.
                return true;
            }

            @Override
            public final void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Reacts only when IM is on, or while the account options are not loaded yet.
                if (DialerService.this.stunInfo == null || DialerService.this.stunInfo.IM) {
                    DialerService.this.lastChangeTime = System.currentTimeMillis();
                    // lastSyncTime starts at 0, so the first change after a start passes this
                    // test.
                    if (DialerService.this.lastChangeTime - DialerService.this.lastSyncTime > DialerService.this.retryIntervalMs) {
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                Log.w("DialerService", "");
                                try {
                                    // A copy of the phone's numbers. The keys already in
                                    // contactGroups are removed from it below, which leaves only
                                    // newly added contacts.
                                    final ArrayList<String> contactNumbers = new ArrayList<String>(ContactUtils.getContactNumbers(DialerService.instance));
                                    new ArrayList<>(DialerService.contactGroups.keySet());
                                    // When presence is not running or the user is not logged in,
                                    // the login timer is reset and presence published. It sends
                                    // the user name when online and offline otherwise, then 500 ms
                                    // pass before the subscribes go out.
                                    if (DialerService.sipProvider != null && (!SIPProvider.isPresence || !SIPProvider.isLoggedIn)) {
                                        DialerService.sipProvider.resetLoginTimer(60);
                                        if (DialerService.sipProvider.userSession.isOnline()) {
                                            DialerService.sipProvider.publishPresence(com.elvalio.itelmobiledialer.data.UserSession.getUserName(), com.elvalio.itelmobiledialer.data.UserSession.getTimeOutMinus());
                                        } else {
                                            DialerService.sipProvider.publishPresence("offline", com.elvalio.itelmobiledialer.data.UserSession.getTimeOutMinus());
                                        }
                                        try {
                                            Thread.sleep(500L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Example: phone numbers A, B and C with A and B already in
                                    // contactGroups leave only C to be mapped, recorded and
                                    // subscribed.
                                    contactNumbers.removeAll(DialerService.contactGroups.keySet());
                                    for (int i = 0; i < contactNumbers.size(); ++i) {
                                        DialerService.contactGroups.put(contactNumbers.get(i), ContactUtils.getContactGroup(DialerService.this, contactNumbers.get(i)));
                                        DialerService.contactNumbers.add(contactNumbers.get(i));
                                        // Only numbers that pass isValidNumber after normalizing
                                        // are subscribed. The others are still added to the map
                                        // and the list, so they are not looked at again.
                                        final String resolveNumber = NumberFormatter.normalizeNumber(contactNumbers.get(i));
                                        if (DialerService.sipProvider != null && NumberFormatter.isValidNumber(resolveNumber)) {
                                            // The request id is the request prefix followed by the
                                            // clock in milliseconds from its seventh digit on, so
                                            // a 13-digit value keeps its last seven digits.
                                            DialerService.sipProvider.sendSubscribe(resolveNumber, 0, DialerService.this.subscribeSequence++, NumberFormatter.newRequestPrefix() + String.valueOf(System.currentTimeMillis()).substring(6));
                                        }
                                        Log.w("DialerService", "alex testing sending subscribe" + contactNumbers.get(i));
                                    }
                                    // The grown list is written for the next start, and the
                                    // subscriber contacts are refreshed from the database.
                                    DialerService.this.saveLastContacts();
                                    DataHelper.getInstance(DialerService.instance).refreshSubscriberContacts();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }).start();
                        // Stamped when the thread starts, not when it finishes, so the debounce
                        // window counts from the start.
                        DialerService.this.lastSyncTime = System.currentTimeMillis();
                    }
                    // These six URIs are notified on every qualifying change, also inside the
                    // debounce window, so open call logs, chats and contact lists reload.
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
                try {
                    Log.e("DialerServide", " exit deviceShutdowReceiver");
                    // On device shutdown the provider is closed and the service stops; any
                    // exception from that is dropped.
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
                // Each search runs on its own thread with the text of CONTACT_SEARCH_QUERY_NAME.
                if ("GET_CONTACT_SEARCH_LIST_ACTION".equals(intent.getAction())) {
                    new Thread(new SearchContactRunnable(intent.getStringExtra("CONTACT_SEARCH_QUERY_NAME"))).start();
                }
            }
        };
        this.searchQuery = "";
        this.alertDialog = null;
        this.storageReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A data-and-storage change retries the file messages that failed to transfer.
                DialerService.this.showFileTransfers();
            }
        };
        this.statusMessage = "";
        this.lastLocation = null;
    }

    /** A new call records into a file of its own: the path is made again when recording starts. */
    private void initializeMediaRecording() {
        SIPProvider.recordingFilePath = null;
        SIPProvider.recordingEnabled = false;
    }

    public static void requestBalance() {
        // Asks the provider for the balance; nothing is sent while no provider exists, and the
        // answer arrives later through updateBalance.
        Log.d("Balance","Http Balance Request to server");
        if (sipProvider != null) {
            sipProvider.sendBalanceQuery();
        }
    }

    @Override
    public final void onError(final String callerId, final String progress) {
        // Upload progress of the file message callerId, forwarded as is on the progress intent.
        Log.i("HTTPFileTransfer", "Upload CallerID: Percentage: " + progress);
        this.sendProgress(callerId, progress);
    }

    @Override
    public final void onPair(final String callerId, final String progress) {
        // Download progress, sent on the same progress intent as uploads, so a screen tells them
        // apart only by caller id.
        Log.i("HTTPFileTransfer", "Download CallerID: Percentage: " + progress);
        this.sendProgress(callerId, progress);
    }

    @Override
    public void onCreate() {

        // Order matters: stores first, then the permission gate, preferences and server URL, the
        // handler thread and receivers. The provider comes last, because InitRunnable uses
        // handler, callProcessor and the preferences.
        Log.i("DialerService", "onCreate() called");
        // A push or the system may start the service before any screen: the stores first.
        AppStores.init(this);
        // Without the required permissions the permission screen opens in a new task and the
        // service stops. None of the steps below run, so preferences, handler, executor and the
        // receivers stay unset.
        if (!PermissionHelper.hasRequiredPermissions(this)) {
            Log.i("SplashScreenActivity", "Required permissions not granted. Requesting permissions.");
            final Intent intent = new Intent(this, StartupPermissionsActivity.class);
            intent.putExtra("activity_opened_from", DialerService.class.getCanonicalName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Need to detect launching app from outside activity context
            startActivity(intent);
            this.stopSelf();
            return;
        }

        this.executor = Executors.newFixedThreadPool(10);
        this.preferences = this.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        // The HTTP server is a setting, so a run or a test points it at this machine.
        baseUrl = this.preferences.getString("http_base_url", baseUrl);
        // The file and picture URLs and the file API follow the setting.
        setServerUrl(baseUrl);
        this.fileMessageIds = new ArrayList<String>();
        // first_launch defaults to true and is stored false right after, so isCallTrying is true
        // only on the first creation after the preference is absent.
        DialerService.isCallTrying = this.preferences.getBoolean("first_launch", true);
        this.preferences.edit().putBoolean("first_launch", false).apply();
        this.connectivityHelper = new RingtoneDefaults(this);
        DialerService.autoRegistering = false;
        instance = this;
        // All posted runnables share this one looper and run in order.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.handler = new ServiceHandler(thread.getLooper());
        new Intent(this, DialerService.class).putExtra("stop_registration_and_unpublish", "");
        // Loads the saved subscription list and the phone-book map on the AsyncTask pool; see
        // LastContactLoadTask.
        this.startCleanupTask();
        // Fetches the push token into gcm_registration_id, which InitRunnable hands to the provider.
        this.startService(new Intent(this, com.elvalio.itelmobiledialer.service.firebase.FCMRegistrationIntentService.class));
        // Keeps ConnectionService.currentNetworkType current (every 10 s by default).
        this.startService(new Intent(this, ConnectionService.class));
        ((TelephonyManager) this.getSystemService("phone")).listen(this.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        final IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
        // These four receivers hear only the in-app LocalBroadcastManager: dialer commands,
        // dashboard counters, storage changes and contact search. onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.commandReceiver, intentFilter);
        final IntentFilter intentFilter2 = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.countReceiver, intentFilter2);
        final IntentFilter intentFilter3 = new IntentFilter("com.elvalio.itelmobiledialer.dataAndStorageIntent");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.storageReceiver, intentFilter3);
        final IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("GET_CONTACT_SEARCH_LIST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.contactSearchReceiver, intentFilter4);

        // These two are system receivers: the app's outgoing-call broadcast and the device
        // shutdown action.
        this.registerReceiver(this.outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        this.registerReceiver(this.shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        // true also reports changes below the contacts URI, such as edits to a single contact.
        this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactsObserver);
        // callProcessor must exist before initializeSipProvider, since InitRunnable hands it the
        // provider and makes it the sign-up manager's profile handler.
        final BlockContactManager callProcessor = new BlockContactManager(this);
        this.callProcessor = callProcessor;
        final IntentFilter intentFilter5 = new IntentFilter();
        intentFilter5.addAction("CONTACT_BLOCK_ACTION");
        intentFilter5.addAction("CONTACT_UNBLOCK_ACTION");
        intentFilter5.addAction("GET_BLOCK_CONTACT_LIST_ACTION");
        LocalBroadcastManager.getInstance(callProcessor.context).registerReceiver(callProcessor.contactBlockReceiver, intentFilter5);
        this.notificationMap = new ArrayMap<>();
        // Returns at once. The provider is built on another thread or, without an operator code,
        // the splash screen is asked for one.
        this.initializeSipProvider();
        this.contentResolver = this.getContentResolver();
        final IntentFilter intentFilter6 = new IntentFilter();
        // Connectivity changes trigger a time sync and a reset of the provider's sockets; see
        // connectivityReceiver.
        intentFilter6.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.connectivityReceiver, intentFilter6);
        final IntentFilter intentFilter7 = new IntentFilter();
        intentFilter7.addAction("android.intent.action.TIME_SET");
        intentFilter7.addAction("android.intent.action.TIMEZONE_CHANGED");
        this.registerReceiver(this.timeSyncReceiver, intentFilter7);
        DialerService.presenceStatus = "available";
        // Without device video support, video is turned off and the user told with a toast;
        // otherwise the video settings load from the preferences.
        if (!VideoConfig.isSupported()) {
            VideoConfig.enabled = false;
            Toast.makeText(this, "Video calling not supported in this device", Toast.LENGTH_LONG).show();
        } else {
            VideoConfig.enabled = true;
            VideoConfig.init(preferences);
        }
        try {
            // After a session migration, file messages caught in transfer (delivery status 2) or
            // in status -1 are set to 404. notifyDataChanged runs only when an update touched a
            // row, and a failing update does not stop the next one.
            if (com.elvalio.itelmobiledialer.data.UserSession.needsMigration()) {
                // File messages left in transfer are marked as failed
                final DataHelper failedMsgsHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (failedMsgsHelper.writableDatabase.update("messages", values, "filepath not null and deliverystatus = 2", null) > 0) {
                        failedMsgsHelper.notifyDataChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DataHelper gstnMessageHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (gstnMessageHelper.writableDatabase.update("messages", values, "filepath not null and deliverystatus = -1", null) > 0) {
                        gstnMessageHelper.notifyDataChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DataHelper groupFileHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (groupFileHelper.writableDatabase.update("messages", values, "filepath not null and deliverystatus = 2", null) > 0) {
                        groupFileHelper.notifyDataChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DataHelper gstnGroupHelper = DataHelper.getInstance(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("deliverystatus", Short.valueOf((short) 404));
                    if (gstnGroupHelper.writableDatabase.update("messages", values, "filepath not null and deliverystatus = -1", null) > 0) {
                        gstnGroupHelper.notifyDataChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Paired with KeyRequestReceiver.unregisterReceiver in onDestroy.
        KeyRequestReceiver.registerReceiver(this);

        // In test mode the message retry scheduler and the burn check are started here as well.
        if (com.elvalio.itelmobiledialer.data.UserSession.isTestMode()) {

            Log.w("Test", "Starting from dialerservice");
            RetryScheduler.getInstance(this).scheduleRetry();

            Burner.getInstance(this).rescheduleCheck();

        }
        this.audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Logs the intent itself; startId is not used.
        Log.i("DialerService", "onStartCommand: startId:" + String.valueOf(intent));
        // handler is null when onCreate stopped early, and the system may pass a null intent on a
        // restart. Both cases skip to START_STICKY.
        if (intent != null && this.handler != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                // The pause runs on the handler thread, after any work posted there earlier.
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
                // a push signs the user in again, also after the dashboard's Exit turned it off
                SIPProvider.autoRegister = true;
                // On the handler thread: the login timer is refreshed when the switch address is
                // valid and presence is not running. Then a paused registration that is ready
                // resumes, or a missing provider is built.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (DialerService.sipProvider != null && !SIPProvider.getInstance().isSwitchIpIntAndPortInvalid() && !SIPProvider.isPresence) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                DialerService.sipProvider.resetLoginTimer(60);
                            }
                            // Registration is resumed only when it is both paused and ready to
                            // resume. A missing provider is rebuilt through initializeSipProvider
                            // instead.
                            if (DialerService.sipProvider != null && DialerService.sipProvider.isRegistrationPaused() && DialerService.sipProvider.isReadyToResume()) {
                                Log.i("DialerService", "GOT_PUSH resuming registration");
                                DialerService.sipProvider.resumeRegistration();
                            } else if (DialerService.sipProvider == null) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                                initializeSipProvider();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // With the dialer closed, the push keeps registration up for about 15 s; a later
                // push removes the pending pause and starts the count again.
                if (!this.isDialerOpen()) {
                    try {
                        this.handler.removeCallbacks(this.closeRunnable);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.handler.postDelayed(this.closeRunnable, 15000L);
                }
            } else {
                // Reached for any intent without got_push, including one that carried only
                // stop_registration_and_unpublish.
                this.isDialing = false;
            }
        }
        // After the process is killed, the system may restart the service with a null intent,
        // which is why the intent is checked above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binders get LocalBinder, whose static getService returns instance.
        return this.binder;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: it resets the audio mode, flags, notifications and foreground state,
        // then the receivers, telephony listener and contacts observer, then runs exitService.
        // instance is cleared last.
        Log.w("DialerService", "onDestroy");
        final AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        // MODE_NORMAL hands the audio route back from any call mode.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        DialerService.isStarted = false;
        if (this.preferences != null) {
            // DIALER_OPEN false makes the next push schedule a registration pause.
            this.preferences.edit().putBoolean("DIALER_OPEN", false).apply();
        }
        AppSettings notificationHelper;
        if ((notificationHelper = this.notificationHelper) != null) {
            notificationHelper.notificationManager.cancelAll();
        }
        // Removes the ongoing-call notification that startForeground put up.
        this.stopForeground(true);
        if (this.callProcessor != null) {
            final BlockContactManager callProcessor = this.callProcessor;
            LocalBroadcastManager.getInstance(callProcessor.context).unregisterReceiver(callProcessor.contactBlockReceiver);
        }
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            // LISTEN_NONE detaches the listener registered in onCreate.
            telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // One try covers every unregister. An exception from any of them, for example a receiver
        // that onCreate never registered because it stopped early, skips the rest and exitService.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.countReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.storageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.contactSearchReceiver);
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
        // Cleared last so the steps above can still reach the service through instance.
        DialerService.instance = null;
        Log.w("DialerService", "Dialer service destroyed");
        super.onDestroy();
    }

    /**
     * Tracks the phone's own telephony calls, not SIP calls.
     */
    final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        @Override
        public final void onCallStateChanged(final int state, final String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            AppLog.e(state + " " + phoneNumber);
            // Ringing and off-hook both count as in a call.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                DialerService.isInCall = false;
                DialerService.allowCallIntercept = true;
            } else {
                DialerService.isInCall = true;
            }
            // gsmCallActive changes only while a SIP call is at 200 OK. Off-hook sets it, and idle
            // clears it.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && DialerService.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                SIPProvider.gsmCallActive = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE && DialerService.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                SIPProvider.gsmCallActive = false;
            }
        }
    }

    /**
     * Runs on a new thread from initializeSipProvider. It reuses an existing provider, loads the
     * account options, hands the provider to every helper that sends through it, and stores the
     * push token. Only then does it start the provider, so the helpers are wired before any packet
     * can arrive.
     */
    public final class InitRunnable implements Runnable {
        @Override
        public final void run() {
            if (sipProvider == null){
                sipProvider = SIPProvider.getInstance(DialerService.this);
            }
            // The account's call and IM options (call-through, VoIP, IM) are the switch settings.
            stunInfo = SIPProvider.getConfig();
            // Group details are fetched once: requestGroupInfo sets IS_GROUP_INFO_UPDATED after
            // sending its queries.
            if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")) {
                EventBroadcaster.broadcast("TYPE_FORCE_LOAD_GROUP_INFO");
            }
            KeyPacketSender.provider = sipProvider;
            // The sign-up packet carries the push token, so the switch can wake this device.
            sipProvider.tokenValue = new ByteArray(getGcmRegistrationId());
            callProcessor.sipProvider = sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = sipProvider;
            MessageNotifier.getInstance().sipProvider = sipProvider;
            sipProvider.signupManager.profileHandler = callProcessor;
            MessageFileHelper.sipProvider = sipProvider;
            sipProvider.start();
            // A sign-up asked for while no provider existed is sent now, on the handler thread.
            if (signupRequested) {
                signupRequested = false;
                handler.post(cancelDialogTask);
            }
        }
    }

    public static final class LocalBinder
            extends Binder
    {
        /**
         * Returns null after onDestroy.
         */
        static DialerService getService()
        {
            return instance;
        }
    }

    public String lastNumber;
    /**
     * One runnable for every start; initializeSipProvider wraps it in a new Thread each time.
     */
    private InitRunnable      initTask      = new InitRunnable();
    private ArrayList<String> recentNumbers = null;
    public ArrayList<String> pendingNumbers = new ArrayList<String>();

    /**
     * Dashboard counters: a missed-call or unseen-IMS count signal refreshes the chat list.
     */
    private BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null && (b.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL") ||
                    b.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL"))) {
                ChatRefresher.refresh();
            }
        }
    };

    private boolean isReceiverRegistered = false;

    /**
     * Clock or time-zone changes. A new thread reads network time, because network access is not
     * allowed on the main thread that delivers this broadcast.
     */
    public BroadcastReceiver timeSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            new Thread(() -> syncTime()).start();


        }

        private void syncTime() {
            if (NumberFormatter.isNetworkAvailable(DialerService.this)) {

                long now = NumberFormatter.getNetworkTime();
                // A result of 0 or less leaves the stored server time unchanged. UserSession
                // derives the time difference from the value stored here.
                if (now > 0) {

                    UserSession.setServerTime(now);

                    Logger.error("SntpClient", "Time difference: " +
                            UserSession.getTimeDifference());
                }
            }
        }
    };

    /**
     * Connectivity changes: one thread syncs the clock, another resets the provider's network
     * state.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    new Thread(() -> syncTime()).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only after the provider has been started once; a provider that
                                // closeSipProvider stopped is not revived here.
                                if (SIPProvider.started) {
                                    if (sipProvider == null) {
                                        DialerService.this.initializeSipProvider();
                                    }
                                    final SIPProvider provider = sipProvider;
                                    // Nothing happens until the provider reports initialized.
                                    if (provider.initialized) {
                                        // A fresh random nonce is drawn on each change, so unless
                                        // getRandomBytes repeats itself the block below runs. The
                                        // provider takes the new nonce, reopens its sockets,
                                        // restarts an active call, schedules registration and, if
                                        // needed, moves signalling to TLS or TCP.
                                        final ByteArray nonce = new ByteArray(NumberFormatter.getRandomBytes());
                                        // Offline: the dial pad shows the unregistered image and
                                        // status text 3, and the registered and authenticated
                                        // flags are cleared. The retry count restarts at 0, so
                                        // registration starts from the beginning later.
                                        if (!NumberFormatter.isNetworkAvailable(provider.service)) {
                                            provider.service.updateRegistrationImage(false);
                                            provider.service.updateDisplayStatus(getLocalizedString(3));
                                            SIPProvider.registered = false;
                                            SIPProvider.authenticated = false;
                                            provider.retryCount = 0;
                                        }
                                        if (provider.nonce == null || !provider.nonce.equals(nonce)) {
                                            provider.nonce = nonce;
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
                if (now != 0) {
                    UserSession.setServerTime(now);

                    Logger.error("SntpClient", "Time difference: " +
                            UserSession.getTimeDifference());
                }
            }
        }
    };

    /**
     * Sends sign-up packet 100, the one the signup request type maps to, with the push token read
     * afresh. With no provider or sign-up manager it only sets signupRequested, so InitRunnable
     * posts this task once the provider starts.
     */
    Runnable cancelDialogTask = new Runnable() {
        @Override
        public final void run() {
            if (sipProvider != null) {
                if (sipProvider.signupManager != null) {

                    // The token stored now: the fetch may end after the provider started.
                    sipProvider.tokenValue = new ByteArray(getGcmRegistrationId());
                    sipProvider.signupManager.sendSignupPacket(100, null);
                    return;
                }
            }
            // A new install has no provider until the operator code is given: sent once it starts.
            signupRequested = true;
        }
    };
    /**
     * Written on the handler thread and read on InitRunnable's thread, hence volatile.
     */
    volatile boolean signupRequested;

    /**
     * Sign-up packet 101 with the PIN kept in TEMP_PIN; run for the pinverification request type.
     */
    Runnable pinRunnable = new Runnable() {
        @Override
        public final void run() {
            sipProvider.signupManager.sendSignupPacket(101, preferences.getString("TEMP_PIN", ""));
        }
    };

    /**
     * Sign-up packet 102; run for the voicecall request type.
     */
    Runnable retryDialogTask = new Runnable()
    {
        public void run()
        {
            sipProvider.signupManager.sendSignupPacket(102, null);
        }};

    /**
     * Sends the stored status and status text. commandReceiver posts it only while registered.
     */
    Runnable changeStatusRunnable = new Runnable(){
        public void run(){sipProvider.changeStatus(UserSession.getStatus(), UserSession.getStatusText());}};

    public enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, APP_SPECIFIC, TEST, BABILON_M}
    public static boolean connected;
    public static Object lock1;
    public String  lineNumber;

	/**
	 * this is the user's current position
	 */
	public volatile LatLng location = null;

    private BroadcastReceiver commandReceiver = new BroadcastReceiver()
    {
        // Dispatcher for the dialer GUI broadcast. The first extra key found decides, in the order
        // below, and nearly every branch returns. LocalBroadcastManager delivers on the main
        // thread, so most branches that send packets hand the work to handler, the executor or a
        // new thread. One try surrounds everything, so an exception in a branch is only logged.
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    // requesttype selects a sign-up step (signup, voicecall or pinverification),
                    // each posted to the handler thread; other values do nothing.
                    if (bundle.containsKey("requesttype"))
                    {
                        String stringValue = bundle.getString("requesttype");
                        Log.i("DialerService", "Got signup makeRequest: "+stringValue);
                        if (stringValue != null)
                        {
                            if (stringValue.equalsIgnoreCase("signup"))
                            {
                                handler.post(cancelDialogTask);
                                return;
                            }
                            if (stringValue.equalsIgnoreCase("voicecall"))
                            {
                                handler.post(retryDialogTask);
                                return;
                            }

                            if (stringValue.equalsIgnoreCase("pinverification")) {
                                handler.post(pinRunnable);
                            }
                        }
                        return;
                    }
                    else
                    {
                        if (bundle.containsKey("login_request"))
                        {
                            // A missing provider is rebuilt first. That rebuild runs on another
                            // thread, so the login task below starts only when a provider was
                            // already there.
                            if (sipProvider == null) {
                                restartSipProvider();
                            }

                            if (sipProvider != null) {
                                SIPProvider provider = sipProvider;
                                // loginCancelled is cleared before the provider's login task runs
                                // on a thread of its own.
                                provider.loginCancelled = false;
                                new Thread(provider.loginTask).start();
                            }

                            return;
                        }

                        if (bundle.containsKey("shownumber"))
                        {
                            String numberValue = bundle.getString("shownumber");
                            updateCallNumber(numberValue);
                            return;
                        }
                        if (bundle.containsKey("transfercall"))
                        {
                            String numberValue = bundle.getString("transfercall");
                            String callIdValue = bundle.getString("callID");
                            transferCall(numberValue, callIdValue);
                            return;
                        }
                        if (bundle.containsKey("addcall"))
                        {
                            String numberValue = bundle.getString("addcall");
                            addParticipant(numberValue);
                            return;
                        }
                        if (bundle.containsKey("callswitch"))
                        {
                            switchCall();
                            return;
                        }
                        if (bundle.containsKey("callmerge"))
                        {
                            mergeCalls();
                            return;
                        }
                        if (bundle.containsKey("audiovideoswitch"))
                        {
                            String numberValue = bundle.getString("audiovideoswitch");
                            String callIdValue = bundle.getString("callID");
                            // Call type 0 is an audio call and is switched to video; any other
                            // type goes back to audio.
                            if (SessionRegistry.getCallType(callIdValue) == 0)
                            {
                                audioToVideoCall(numberValue, callIdValue);
                                return;
                            }
                            videoToAudioCall(numberValue, callIdValue);
                            return;
                        }
                        if (bundle.containsKey("callswitchupdate"))
                        {
                            final String numberValue = bundle.getString("callswitchupdate");
                            final String callIdValue = bundle.getString("callID");
                            final int  videoStatusValue = bundle.getInt("videostatus");
                            // The user number is read here, and the packet is sent from the
                            // executor.
                            final String userNumber = getUserNumber();
                            executor.execute(new Runnable() {

                                public final void run()
                                {
                                    if (sipProvider != null)
                                    {
                                        sipProvider.sendCallSwitchUpdate(userNumber, numberValue, callIdValue, videoStatusValue);
                                    }
                                }
                            });
                            return;
                        }
                        if (bundle.containsKey("sendp2pinfo"))
                        {
                            final String to = bundle.getString("sendp2pinfo");
                            final String callId = bundle.getString("callid");
                            final String p2pInfo = bundle.getString("p2p_info");
                            final String userNumber = getUserNumber();
                            new Thread(new Runnable() {

                                public final void run()
                                {
                                    if (sipProvider != null) {
                                        sipProvider.sendP2PInfo(userNumber, to, callId, p2pInfo);
                                    }
                                }
                            }).start();
                            return;
                        }
                        if (bundle.containsKey("startcall"))
                        {
                            // With AppRTC video on, a call id is made from the id prefix, user
                            // number and nanoTime, and only the call screen opens. Otherwise
                            // placeCall chooses VoIP or call-through.
                            if (SIPProvider.getConfig().isAppRTCVideoEnabled()) {
                                String stringValue = bundle.getString("startcall");
                                String callIdValue = NumberFormatter.getIdPrefix() + getUserNumber() + System.nanoTime();
                                Log.d("DialerService", "Got start video call request: number: " + stringValue + " callID: " + callIdValue);

                                startCall("outgoing", stringValue, callIdValue, false);
                                return;
                            }

                            String number = bundle.getString("startcall");
                            placeCall(number, 0, false);
                            return;
                        }
                        else if (bundle.containsKey("startcallnew"))
                        {
                            // The *new commands carry a call id chosen by the sender of the
                            // command.
                            String number = bundle.getString("startcallnew");
                            String callIdValue = bundle.getString("callid");
                            placeCallWithId(number, callIdValue, false);
                            return;
                        }
                        else if (bundle.containsKey("startvideocall"))
                        {
                            if (SIPProvider.getConfig().isAppRTCVideoEnabled()) {
                                String stringValue = bundle.getString("startvideocall");
                                String callIdValue = NumberFormatter.getIdPrefix() + getUserNumber() + System.nanoTime();
                                Log.d("DialerService", "Got start video call request: number: "+stringValue+" callID: "+callIdValue);
                                // The empty string goes into startVideoCall's codecType slot.
                                String msisdnValue = "";

                                startVideoCall("outgoing", stringValue, callIdValue, msisdnValue);
                                return;
                            }

                            String number = bundle.getString("startvideocall");
                            placeCall(number, 1, false);
                            return;
                        }
                        else if (bundle.containsKey("startvideocallnew"))
                        {
                            String number = bundle.getString("startvideocallnew");
                            String callId = bundle.getString("callid");
                            placeVideoCallWithId(number, callId);
                            return;
                        }
                        else if (bundle.containsKey("startpaidcall"))
                        {
                            if (SIPProvider.getConfig().isAppRTCVideoEnabled()) {
                                String stringValue = bundle.getString("startpaidcall");
                                String callIdValue = NumberFormatter.getIdPrefix() + getUserNumber() + System.nanoTime();
                                Log.d("DialerService", "Got start video call request: number: " + stringValue + " callID: " + callIdValue);
                                startCall("outgoing", stringValue, callIdValue, true);
                                return;
                            }

                            String number = bundle.getString("startpaidcall");
                            placeCall(number, 0, true);
                            return;
                        }
                        else if (bundle.containsKey("startpaidcallnew"))
                        {
                            String number = bundle.getString("startpaidcallnew");
                            String callId = bundle.getString("callid");
                            placeCallWithId(number, callId, true);
                            return;
                        }
                        else if (bundle.containsKey("send183forcallid"))
                        {
                            String callId = bundle.getString("send183forcallid");
                            send183ForCallID(callId);
                            return;
                        }
                        else
                        {
                            if (bundle.containsKey("callivr"))
                            {
                                // The account's IVR extension, when set, is called as an ordinary
                                // unpaid audio call.
                                if (SIPProvider.getConfig().IVR_EXTENSION.length != 0)
                                {
                                    String ivrExtension = SIPProvider.getConfig().IVR_EXTENSION.toString();
                                    placeCall(ivrExtension, 0, false);
                                }
                                return;
                            }
                            if (bundle.containsKey("acceptcall"))
                            {
                                String callId = bundle.getString("acceptcall");
                                acceptCall(callId);
                                return;
                            }
                            if (bundle.containsKey("rejectcall"))
                            {
                                rejectCall();
                                return;
                            }
                            else if (bundle.containsKey("last_activity_share"))
                            {
                                isReady = false;
                                return;
                            }
                            else if (bundle.containsKey("sendsms"))
                            {
                                // to1 lists the recipients, compose holds the text.
                                String[] stringArray = bundle.getStringArray("to1");
                                String messageValue = bundle.getString("compose");
                                if (sipProvider != null)
                                {
                                    if (stringArray != null)
                                    {
                                        // One SendThread per recipient. The device id loses its
                                        // quote characters, and a number that normalizes to empty
                                        // is skipped.
                                        for (String number : stringArray) {
                                            SmsHandler smsHandler = sipProvider.smsHandler;
                                            String toNumber = NumberFormatter.normalizeNumber(number);
                                            String deviceId = NumberFormatter.getImei(DialerService.this).replaceAll("\"", "");
                                            // the message body is cut to 1000 characters
                                            String text = messageValue.length() > 1000 ? messageValue.substring(0, 1000) : messageValue;
                                            String username = smsHandler.provider.credentials.getUsername();
                                            String senderId = getUserNumber();
                                            String accountId = getUserNumber();
                                            ByteArray usernameBytes = new ByteArray(username);
                                            ByteArray accountIdBytes = new ByteArray(accountId);
                                            ByteArray toNumberBytes = new ByteArray(toNumber);
                                            ByteArray senderIdBytes = new ByteArray(senderId);
                                            ByteArray deviceIdBytes = new ByteArray(deviceId);
                                            ByteArray textBytes = new ByteArray(text);
                                            if (toNumberBytes.length != 0) {
                                                // The SMS id is the number, the current milliseconds
                                                // and the id prefix; the handler's buffer is reset
                                                // before the thread starts.
                                                ByteArray smsId = new ByteArray().append(toNumberBytes)
                                                        .append(System.currentTimeMillis()).append(NumberFormatter.getIdPrefix());
                                                smsHandler.buffer.reset();
                                                smsHandler.new SendThread(usernameBytes, accountIdBytes, toNumberBytes, senderIdBytes, deviceIdBytes, textBytes, smsId).start();
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                            else if (bundle.containsKey("startsms"))
                            {
                                String number = bundle.getString("startsms");
                                openSmsScreen(NumberFormatter.normalizeNumber(number));
                                return;
                            }
                            else if (bundle.containsKey("creategroup"))
                            {
                                // creategroup is {members joined by ';', group name, optional
                                // encryption mode}; a missing or unparsable mode keeps the
                                // default. Example: {"111;222", "Team", "1"} creates Team with
                                // mode 1, addressed to 111 with the full member list.
                                String[] cg = bundle.getStringArray("creategroup");

                                    int mode = NumberFormatter.getDefaultEncryptionType();
                                    if (cg.length >= 3)
                                    {
                                        try
                                        {
                                            mode = Integer.parseInt(cg[2]);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    SIPProvider provider = sipProvider;
                                    String memberList = cg[0];
                                    String groupName = cg[1];
                                    String[] members = memberList.split(";");
                                    provider.sendGroupRequest(members[0], groupName, "", memberList, "1", mode, Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
                                    return;


                            }
                            else if (bundle.containsKey("start_retry_handler"))
                            {
                                RetryScheduler.getInstance(DialerService.this).scheduleRetry();
                                return;
                            }
                            else if (bundle.containsKey("startims"))
                            {
                                String number = bundle.getString("startims");
                                // Normalized here, then formatNumberToCall strips the
                                // international prefix before the chat opens.
                                openMessageScreen(NumberFormatter.normalizeNumber(number));
                                return;
                            }
                            else if (bundle.containsKey("startgroupims"))
                            {
                                String g = bundle.getString("startgroupims");
                                openGroupChat(g);
                            }
                            else
                            {
                                if (bundle.containsKey("outgoingmessage"))
                                {
                                    MessageNotifier messageNotifier = MessageNotifier.getInstance();
                                    // For a MessageBag with identity, a set read flag makes its
                                    // status the encryption mode; otherwise the default applies. A
                                    // bag whose normalized senderName is the user's own name only
                                    // shows a warning.
                                    MessageBag msg = bundle.getParcelable("outgoingmessage");

                                    if (msg.hasIdentity())
                                    {
                                        String senderName = NumberFormatter.normalize(msg.senderName);
                                        int i = NumberFormatter.getDefaultEncryptionType();

                                        if (msg.read)
                                            i = msg.status;

                                        if (!senderName.equals(UserSession.getUsername())) {
                                            messageNotifier.sipProvider.sendMessage(msg.senderName, msg.phoneNumber, false, i, msg.callId);
                                        } else {
                                            AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                            return;
                                        }
                                    }
                                    return;
                                }
                                else
                                {
                                    if (bundle.containsKey("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE"))
                                    {
                                        bundle.getStringArray("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE");
                                        MessageNotifier notifier = MessageNotifier.getInstance();
                                        // Quoted single-chat message. It gets the same checks as a
                                        // plain one and is sent through
                                        // IMMessageProcessor.sendQuoted with the quoted file name
                                        // and path.
                                        MessageBag bag = bundle.getParcelable("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE");

                                        if (!bag.hasIdentity())
                                            return;

                                        String senderNumber = NumberFormatter.normalize(bag.senderName);
                                        int i = NumberFormatter.getDefaultEncryptionType();

                                        if (bag.read)
                                            i = bag.status;

                                        if (!senderNumber.equals(UserSession.getUsername())) {
                                            com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor.getInstance(notifier.sipProvider).sendQuoted(new ByteArray(bag.phoneNumber), senderNumber, bag.callId, false, bag.timestamp, i, bag.type, bag.fileName, 0L, bag.filePath);
                                        } else {
                                            AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                            return;
                                        }
                                        return;
                                    }
                                    else
                                    {
                                        if (bundle.containsKey("KEY_GROUP_QUOTED_OUTGOING_MESSAGE"))
                                        {
                                            MessageNotifier notifier = MessageNotifier.getInstance();
                                            // Quoted group message: sent only when the bag names a
                                            // file, otherwise only the warning shows.
                                            MessageBag bag = bundle.getParcelable("KEY_GROUP_QUOTED_OUTGOING_MESSAGE");

                                            if (!bag.hasIdentity())
                                                return;

                                            String groupId = NumberFormatter.normalize(bag.groupName);
                                            int i = NumberFormatter.getDefaultEncryptionType();

                                            if (bag.read)
                                                i = bag.status;

                                            if (!TextUtils.isEmpty(bag.fileName))
                                                com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor.getInstance(notifier.sipProvider).sendQuoted(new ByteArray(bag.phoneNumber), groupId, bag.callId, true, bag.timestamp, i, bag.type, bag.fileName, 0L, bag.filePath);
                                            else
                                                AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                            return;
                                        }
                                        else
                                        {
                                            if (bundle.containsKey("editoutgoingmessage"))
                                            {
                                                MessageNotifier notifier = MessageNotifier.getInstance();
                                                // Edit of a sent message, carrying the bag's MIME
                                                // type, timestamp, size and incoming flag.
                                                MessageBag bag = bundle.getParcelable("editoutgoingmessage");

                                                if (!bag.hasIdentity())
                                                    return;

                                                String senderNumber = NumberFormatter.normalize(bag.senderName);
                                                int i = NumberFormatter.getDefaultEncryptionType();

                                                if (bag.read)
                                                    i = bag.status;

                                                if (!senderNumber.equals(UserSession.getUsername())) {
                                                    notifier.sipProvider.editMessage(senderNumber, bag.phoneNumber, bag.mimeType, bag.timestamp, bag.size, bag.incoming, i, null, bag.callId);
                                                } else {
                                                    AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                                    return;
                                                }
                                                return;
                                            }
                                            else
                                            {
                                                if (bundle.containsKey("editoutgoingquotemessage"))
                                                {
                                                    MessageNotifier notifier = MessageNotifier.getInstance();
                                                    // Edit of a quoted message, sent as a quoted edit in
                                                    // the user's name.
                                                    MessageBag bag = bundle.getParcelable("editoutgoingquotemessage");

                                                    if (!bag.hasIdentity())
                                                        return;

                                                    String senderNumber = NumberFormatter.normalize(bag.senderName);
                                                    int i = NumberFormatter.getDefaultEncryptionType();

                                                    if (bag.read)
                                                        i = bag.status;

                                                    if (!senderNumber.equals(UserSession.getUsername())) {
                                                        com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor.getInstance(notifier.sipProvider).sendQuotedEdit(new ByteArray(bag.phoneNumber), senderNumber, false, UserSession.getUsername(), bag.mimeType, i, bag.callId, bag.timestamp, bag.size, bag.type, "" + bag.fileName, bag.filePath);
                                                    } else {
                                                        AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                                        return;
                                                    }
                                                    return;
                                                }
                                                else
                                                {
                                                    if (bundle.containsKey("outgoingfile"))
                                                    {
                                                        // outgoingfile is {recipient, local path}. A
                                                        // recipient of one character or less is ignored, and
                                                        // the file must exist, be readable and be non-empty
                                                        // before the file sender queues it.
                                                        String[] stringArray = bundle.getStringArray("outgoingfile");
                                                        MessageNotifier notifier = MessageNotifier.getInstance();

                                                        if (stringArray == null || stringArray[0] == null || stringArray[0].length() <= 1)
                                                            return;
                                                        File localFile = new File(stringArray[1]);
                                                        if ((!localFile.exists()) || (!localFile.canRead()) || (localFile.length() <= 0L)) {
                                                            AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.sorry_file_sending_failed));
                                                        } else {
                                                            notifier.sipProvider.fileSender.enqueue(stringArray[0], stringArray[1]);
                                                        }
                                                        return;
                                                    }
                                                    else
                                                    {
                                                        if (bundle.containsKey("outgoinggroupmessage"))
                                                        {
                                                            MessageNotifier notifier = MessageNotifier.getInstance();
                                                            // Group message with the bag's expiresAt; an
                                                            // exception from the send is logged and the command
                                                            // ends.
                                                            MessageBag bag = bundle.getParcelable("outgoinggroupmessage");

                                                            if (!bag.hasIdentity())
                                                                return;
                                                            try {
                                                                int i = NumberFormatter.getDefaultEncryptionType();
                                                                if (bag.read)
                                                                    i = bag.status;

                                                                String groupId   = NumberFormatter.normalize(bag.groupName);

                                                                notifier.sipProvider.sendMessage(groupId, bag.phoneNumber, true, i, bag.callId, bag.expiresAt);

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                return;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if (bundle.containsKey("editoutgoinggroupmessage"))
                                                            {
                                                                MessageNotifier notifier = MessageNotifier.getInstance();
                                                                MessageBag bag = bundle.getParcelable("editoutgoinggroupmessage");

                                                                if (!bag.hasIdentity())
                                                                    return;

                                                                int i = NumberFormatter.getDefaultEncryptionType();
                                                                // The group id goes out as given, without
                                                                // normalizing.
                                                                String groupId = bag.groupName;

                                                                if (bag.read)
                                                                    i = bag.status;

                                                                notifier.sipProvider.editMessage(groupId, bag.phoneNumber, bag.mimeType, bag.timestamp, bag.size, true, i, null, bag.callId);

                                                                return;
                                                            }
                                                            else
                                                            {
                                                                if (bundle.containsKey("editoutgoingquotegroupmessage"))
                                                                {
                                                                    MessageNotifier notifier = MessageNotifier.getInstance();
                                                                    MessageBag bag = bundle.getParcelable("editoutgoingquotegroupmessage");

                                                                    if (!bag.hasIdentity())
                                                                        return;

                                                                    String groupId = NumberFormatter.normalize(bag.groupName);
                                                                    int i = NumberFormatter.getDefaultEncryptionType();

                                                                    if (bag.read)
                                                                        i = bag.status;

                                                                    if (!groupId.equals(UserSession.getUsername())) {
                                                                        com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor.getInstance(notifier.sipProvider).sendQuotedEdit(new ByteArray(bag.phoneNumber), groupId, true, UserSession.getUsername(), bag.mimeType, i, bag.callId, bag.timestamp, bag.size, bag.type, bag.fileName, bag.filePath);
                                                                    } else {
                                                                        AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                else
                                                                {
                                                                    if (bundle.containsKey("changegroupname"))
                                                                    {
                                                                        // changegroupname is {group id, new name, optional
                                                                        // mode}. A non-numeric mode throws to the outer
                                                                        // catch, and the command is dropped.
                                                                        String[] strings = bundle.getStringArray("changegroupname");
                                                                        MessageNotifier notifier = MessageNotifier.getInstance();

                                                                        int i = NumberFormatter.getDefaultEncryptionType();
                                                                        if (strings != null && strings.length >= 3) {
                                                                            i = Integer.parseInt(strings[2]);
                                                                        }

                                                                        if (strings != null && strings[0] != null && strings[0].length() != 0) {
                                                                            notifier.sipProvider.sendGroupRequest(strings[0], strings[1], strings[0], "", "1", i, Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
                                                                        }
                                                                        return;
                                                                    }
                                                                    else
                                                                    {
                                                                        if (bundle.containsKey("addgroupmember"))
                                                                        {
                                                                            // addgroupmember is {group id, members, optional
                                                                            // mode}, sent as a group update of kind add.
                                                                            String[] strings = bundle.getStringArray("addgroupmember");
                                                                            MessageNotifier notifier = MessageNotifier.getInstance();
                                                                            int i = NumberFormatter.getDefaultEncryptionType();
                                                                            if (strings != null && strings.length >= 3) {
                                                                                i = Integer.parseInt(strings[2]);
                                                                            }
                                                                            if (strings != null && strings[0] != null && strings[0].length() != 0) {
                                                                                notifier.sipProvider.sendGroupRequest(strings[0], "", strings[0], strings[1], "1", i, Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
                                                                            }
                                                                            return;
                                                                        }
                                                                        else
                                                                        {
                                                                            if (bundle.containsKey("removegroupmember"))
                                                                            {
                                                                                // removegroupmember is {group id, member, optional
                                                                                // mode}.
                                                                                String[] strings = bundle.getStringArray("removegroupmember");
                                                                                MessageNotifier notifier = MessageNotifier.getInstance();

                                                                                int i = NumberFormatter.getDefaultEncryptionType();

                                                                                if (strings != null && strings.length >= 3) {
                                                                                    i = Integer.parseInt(strings[2]);
                                                                                }
                                                                                if (strings != null && strings[0] != null && strings[0].length() != 0) {
                                                                                    notifier.sipProvider.removeGroupMember(strings[0], strings[1], "1", i);
                                                                                }
                                                                                return;
                                                                            }
                                                                            if (bundle.containsKey("leavegroup"))
                                                                            {
                                                                                String groupId = bundle.getString("leavegroup");
                                                                                // Leaving removes the user's own number, with the
                                                                                // encryption flag stored for that group.
                                                                                int flag = DataHelper.getInstance(DialerService.this).getGroupEncryptionFlag(groupId);

                                                                                sipProvider.removeGroupMember(groupId, getUserNumber(), "1", flag);

                                                                                return;
                                                                            }
                                                                            else
                                                                            {
                                                                                if (bundle.containsKey("fileupload"))
                                                                                {
                                                                                    MessageNotifier.getInstance();
                                                                                    // Starts the upload of the bag. Results come back
                                                                                    // through onError for progress and onProfileUpdated
                                                                                    // for the outcome.
                                                                                    MessageBag bag = bundle.getParcelable("fileupload");

                                                                                    MessageNotifier.uploadFile(bag, DialerService.this, DialerService.this);
                                                                                    return;
                                                                                }
                                                                                if (bundle.containsKey("fileuploadretry"))
                                                                                {
                                                                                    String[] retryData = bundle.getStringArray("fileuploadretry");
                                                                                    MessageNotifier.getInstance();
                                                                                    // Upload retry; results come back through
                                                                                    // onProfileUpdated and onError.
                                                                                    MessageNotifier.retryUpload(retryData, (ProfileImageHelper.ProfileUpdateCallback)DialerService.this, (ProfileImageHelper.ErrorPairCallback)DialerService.this);

                                                                                    return;
                                                                                }
                                                                                if (bundle.containsKey("filedownloadretry"))
                                                                                {
                                                                                    String[] downloadData  = bundle.getStringArray("filedownloadretry");
                                                                                    MessageNotifier.getInstance();

                                                                                    // Download retry; results come back through
                                                                                    // onImageUpdated and onPair.
                                                                                    MessageNotifier.retryDownload(downloadData, (ProfileImageHelper.ImageUpdateCallback)DialerService.this, (ProfileImageHelper.StringPairCallback)DialerService.this);
                                                                                    return;
                                                                                }
                                                                                if (bundle.containsKey("changestatus"))
                                                                                {
                                                                                    // The dial pad hears of the change at once; the
                                                                                    // status packet goes out only while registered.
                                                                                    sendDialpadBroadcast("changestatus", "");
                                                                                    if ((sipProvider != null) && (SIPProvider.registered))
                                                                                    {
                                                                                        handler.post(changeStatusRunnable);
                                                                                        return;
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    if (bundle.containsKey("get_rate_duration"))
                                                                                    {
                                                                                        final String stringValue = bundle.getString("get_rate_duration");
                                                                                        // Posted only when rate queries are enabled and a
                                                                                        // number was given.
                                                                                        if ((stringValue != null) && (SIPProvider.rateQueryEnabled))
                                                                                        {
                                                                                            handler.post(new Runnable() {
                                                                                                public void run()
                                                                                                {
                                                                                                    if (sipProvider != null) {
                                                                                                        sipProvider.requestRateDuration(stringValue);
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                        return;
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (bundle.containsKey("from_call"))
                                                                                        {
                                                                                            // from_call carries in-call buttons: reject, speaker
                                                                                            // on or off, and mute on or off. The audio stream
                                                                                            // reads the mute flag.
                                                                                            String stringValue = bundle.getString("from_call");
                                                                                            if ("reject".equals(stringValue))
                                                                                            {
                                                                                                rejectCall();
                                                                                                return;
                                                                                            }
                                                                                            if ("start_speaker".equals(stringValue))
                                                                                            {
                                                                                                audioManager.setSpeakerphoneOn(true);
                                                                                                return;
                                                                                            }
                                                                                            if ("stop_speaker".equals(stringValue))
                                                                                            {
                                                                                                audioManager.setSpeakerphoneOn(false);
                                                                                                return;
                                                                                            }
                                                                                            if ("start_mute".equals(stringValue))
                                                                                            {
                                                                                                AudioStream.muted = true;
                                                                                                return;
                                                                                            }
                                                                                            if ("stop_mute".equals(stringValue))
                                                                                            {
                                                                                                AudioStream.muted = false;
                                                                                                return;
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            if (bundle.containsKey("send_dtmf"))
                                                                                            {
                                                                                                String dtmfTone = bundle.getString("send_dtmf");
                                                                                                String callId = bundle.getString("callid");

                                                                                                // DTMF goes through the session's audio stream, and
                                                                                                // only the first character counts. '*' sends 10, '#'
                                                                                                // sends 11 and a digit its own value, so "7" sends
                                                                                                // 7. An unknown call id sends nothing.
                                                                                                CallSession session = SessionRegistry.getInstance().find(callId);
                                                                                                if (session != null) {
                                                                                                    Log.w("DialerService", "Send DTMF: "+dtmfTone);
                                                                                                    AudioStream stream = session.rtp.audioStream;

                                                                                                    if (dtmfTone.charAt(0) == '*') {
                                                                                                        stream.sendDtmf(10);
                                                                                                        return;
                                                                                                    }

                                                                                                    if (dtmfTone.charAt(0) == '#')
                                                                                                    {
                                                                                                        stream.sendDtmf(11);
                                                                                                        return;
                                                                                                    }

                                                                                                    stream.sendDtmf(dtmfTone.charAt(0) - '0');
                                                                                                }
                                                                                                return;
                                                                                            }
                                                                                            if (bundle.containsKey("restart_sip_provider"))
                                                                                            {
                                                                                                restartSipProvider();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("start_registration"))
                                                                                            {
                                                                                                startRegistration();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("create_contact_directory"))
                                                                                            {
                                                                                                // The first-run preparation emptied the subscribers: each contact is asked anew.
                                                                                                if (sipProvider != null) {
                                                                                                    sipProvider.presence.clear();
                                                                                                }
                                                                                                createContactDirectory();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("manual_subscription"))
                                                                                            {
                                                                                                sendManualSubscription();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("exit"))
                                                                                            {
                                                                                                Log.w("DialerService", "Constants.EXIT");
                                                                                                // exit and stop_sipprovider are ignored while a call
                                                                                                // is active.
                                                                                                if (!SIPProvider.callActive) {
                                                                                                    exitService();
                                                                                                    return;
                                                                                                }
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if (bundle.containsKey("stop_sipprovider"))
                                                                                                {
                                                                                                    Log.w("DialerService", "Constants.STOP_SIPPROVIDER");
                                                                                                    if (!SIPProvider.callActive) {
                                                                                                        closeSipProvider();
                                                                                                        return;
                                                                                                    }
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    if (bundle.containsKey("KEY_SEND_SUBSCRIBE_FOR_NUMBER")) {
                                                                                                        // Invalid numbers are dropped inside the thread;
                                                                                                        // each subscribe takes the next sequence number.
                                                                                                        final String number = bundle.getString("KEY_SEND_SUBSCRIBE_FOR_NUMBER");
                                                                                                        new Thread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                if (sipProvider != null) {
                                                                                                                    if (!NumberFormatter.isValidNumber(number))
                                                                                                                        return;

                                                                                                                    sipProvider.sendSubscribe(number, 0, subscribeSequence++, (new StringBuilder()).append(NumberFormatter.getIdPrefix()).
                                                                                                                            append(String.valueOf(System.currentTimeMillis()).substring(6)).toString());
                                                                                                                }
                                                                                                            }
                                                                                                        }).start();
                                                                                                        return;
                                                                                                    }

                                                                                                    if (bundle.containsKey("wakeup"))
                                                                                                    {
                                                                                                        final String number = bundle.getString("wakeup");
                                                                                                        // additional_to_numbers lets one wakeup reach
                                                                                                        // several recipients; it runs on a new thread.
                                                                                                        final String[] additionalNumbers = bundle.getStringArray("additional_to_numbers");
                                                                                                        final boolean isGroup = bundle.getBoolean("isGroup", false);
                                                                                                        new Thread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                if (sipProvider != null)
                                                                                                                    new WakeUpRunnable(DialerService.this, number, additionalNumbers, isGroup).run();
                                                                                                            }
                                                                                                        }).start();
                                                                                                        return;
                                                                                                    }

                                                                                                    else if (bundle.containsKey("typing"))
                                                                                                    {
                                                                                                        final String number    = bundle.getString("typing");
                                                                                                        final boolean isGroup  = bundle.getBoolean("isGroup", false);
                                                                                                        final String userNumber = getUserNumber();
                                                                                                        new Thread(new Runnable() {

                                                                                                            public final void run()
                                                                                                            {
                                                                                                                if (sipProvider != null)
                                                                                                                    new TypingNotificationRunnable(DialerService.this, userNumber, number, isGroup).run();
                                                                                                            }
                                                                                                        }).start();
                                                                                                        return;
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        if (bundle.containsKey("seen"))
                                                                                                        {
                                                                                                            String stringValue = bundle.getString("seen");
                                                                                                            String callIdValue = bundle.getString("callID");
                                                                                                            boolean isGroup = bundle.getBoolean("isGroup", false);

                                                                                                            Log.i("Dialerservice", "sending seen " + callIdValue + " for call id");
                                                                                                            sendSeen(stringValue, callIdValue, isGroup);
                                                                                                            return;
                                                                                                        }

                                                                                                        else if (bundle.containsKey("SEND_REGISTRATION")) {
                                                                                                            // Runs ReconnectRunnable on the broadcast thread
                                                                                                            // itself, not on a new one.
                                                                                                            new ReconnectRunnable(DialerService.this).run();
                                                                                                            return;
                                                                                                        }

                                                                                                        else
                                                                                                        {
                                                                                                            if (bundle.containsKey("send_unregister")) {
                                                                                                                if (sipProvider != null) {
                                                                                                                    new Thread(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            // Sends REGISTER with 60, the same expiry
                                                                                                                            // startRegistration uses.
                                                                                                                            if (sipProvider != null)
                                                                                                                                sipProvider.sendRegistration(60);
                                                                                                                        }
                                                                                                                    }).start();
                                                                                                                    return;
                                                                                                                }
                                                                                                            }
                                                                                                            else
                                                                                                            {
                                                                                                                if (bundle.containsKey("call_forwarding_query_request"))
                                                                                                                {
                                                                                                                    queryCallForwardingStatus();
                                                                                                                    return;
                                                                                                                }
                                                                                                                if (bundle.containsKey("call_forwarding_add_or_change_request"))
                                                                                                                {
                                                                                                                    String numberValue = bundle.getString("call_forwarding_add_or_change_request");
                                                                                                                    addOrUpdateCallForwardingRequest(numberValue);
                                                                                                                    return;
                                                                                                                }
                                                                                                                if (bundle.containsKey("call_forwarding_disable_request"))
                                                                                                                {
                                                                                                                    disableCallForwardingRequest();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("CALL_RECORDING_IMMEDIATE_START_ACTION"))
                                                                                                                {
                                                                                                                    // Recording starts only during a call. The file path
                                                                                                                    // is made once per call, because
                                                                                                                    // initializeMediaRecording clears it for the next
                                                                                                                    // call, and the output stream opens on it. A failure
                                                                                                                    // to open is logged and ends the command.
                                                                                                                    if (SIPProvider.currentCall != null) {
                                                                                                                        SIPProvider.recordingEnabled = true;
                                                                                                                        if (SIPProvider.recordingFilePath == null) {
                                                                                                                            SIPProvider.recordingFilePath = sipProvider.createRecordingPath(SIPProvider.currentCall.callId);

                                                                                                                            SIPProvider.currentCall.recordingPath = SIPProvider.recordingFilePath;
                                                                                                                            try
                                                                                                                            {
                                                                                                                                sipProvider.recordingFile = new File(SIPProvider.recordingFilePath);
                                                                                                                                sipProvider.recordingStream = new FileOutputStream(sipProvider.recordingFile);
                                                                                                                            }
                                                                                                                            catch (Exception e)
                                                                                                                            {
                                                                                                                                e.printStackTrace();
                                                                                                                                return;
                                                                                                                            }
                                                                                                                        }
                                                                                                                        return;
                                                                                                                    }
                                                                                                                }
                                                                                                                else if (bundle.containsKey("CALL_RECORDING_IMMEDIATE_STOP_ACTION"))
                                                                                                                {
                                                                                                                    SIPProvider.stopRecording();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("QUERY_GROUP_INFO"))
                                                                                                                {
                                                                                                                    String g = bundle.getString("QUERY_GROUP_INFO");
                                                                                                                    sipProvider.queryGroupInfo(g, NumberFormatter.getDefaultEncryptionType());

                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("TYPE_FORCE_LOAD_GROUP_INFO"))
                                                                                                                {
                                                                                                                    // The store opens once the database is ready; until then the flag stays unset and the next SIP start asks again.
                                                                                                                    if (GroupStore.readDb != null) requestGroupInfo(GroupStore.GroupQuery.getGroupIds());
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("STOP_SERVICE"))
                                                                                                                {
                                                                                                                    exitService();
                                                                                                                    Log.w("DialerService", "service stopped");
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("PAUSE_REGISTER_UNREGISTER_DIALER"))
                                                                                                                {
                                                                                                                    // DIALER_OPEN false makes later pushes schedule a
                                                                                                                    // pause; the pause itself runs on the handler
                                                                                                                    // thread.
                                                                                                                    DialerService.this.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit().putBoolean("DIALER_OPEN", false).apply();
                                                                                                                    pauseRegistration(DialerService.this);
                                                                                                                    Log.w("DialerService", "pauseRegistrationAndUnregisterDialer");
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("RESUME_REGISTER_UNREGISTER_DIALER"))
                                                                                                                {
                                                                                                                    // Reopening the dialer cancels a pending pause. It
                                                                                                                    // then resumes a paused provider that is running, or
                                                                                                                    // rebuilds one that is missing or not running.
                                                                                                                    DialerService.this.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit().putBoolean("DIALER_OPEN", true).apply();
                                                                                                                    try
                                                                                                                    {
                                                                                                                        handler.removeCallbacks(closeRunnable);
                                                                                                                    }
                                                                                                                    catch (Exception e)
                                                                                                                    {
                                                                                                                        e.printStackTrace();
                                                                                                                    }
                                                                                                                    handler.post(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            Log.i("DialerService", "screenONAndOnResume: dialer open");
                                                                                                                        }
                                                                                                                    });
                                                                                                                    if (sipProvider != null && sipProvider.isRegistrationPaused() && sipProvider.isRunning()) {
                                                                                                                        sipProvider.resumeRegistration();
                                                                                                                        Log.i("DialerService", "screenONAndOnResume: resumeRegistration");
                                                                                                                    } else if (sipProvider == null || !sipProvider.isRunning()) {
                                                                                                                        restartSipProvider();
                                                                                                                        Log.i("DialerService", "screenONAndOnResume: restartSipProvider");
                                                                                                                    }

                                                                                                                    Log.w("DialerService", "screenONAndOnResume");
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("clear_notifications"))
                                                                                                                {
                                                                                                                    String from = bundle.getString("clear_notifications");
                                                                                                                    MessageNotifier.getInstance().cancelNotification(from);
                                                                                                                    return;
                                                                                                                }

                                                                                                                else if (bundle.containsKey("update_balance"))
                                                                                                                {
                                                                                                                    requestBalance();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("initializeMediaRecording"))
                                                                                                                {
                                                                                                                    initializeMediaRecording();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("showRunningCallNotification"))
                                                                                                                {
                                                                                                                    String shouldBeInCall = bundle.getString("showRunningCallNotification");
                                                                                                                    // The number is shown with direction "" and type 0.
                                                                                                                    // That reaches the branch with the ongoing video
                                                                                                                    // call text and a running chronometer.
                                                                                                                    showOngoingCallNotification(DialerService.this, shouldBeInCall, "", 0);
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };


    @Override
    public final void onImageUpdated(String profileImagePath, Boolean success, boolean isGroup) {
        // Download result, handled on ImsExecutor. A path with ::longMessage names a long
        // message's text file. On success the part before the marker is applied, so
        // "x.zip::longMessage" gives "x.zip". On failure the retry task runs again 10 s later,
        // replacing any pending run. Other paths get delivery status 200 or 404 in the group or
        // single table.
        ImsExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                if (success) {
                    if (profileImagePath.contains("::longMessage")) {
                        String[] newPath = profileImagePath.split("::longMessage");
                        MessageFileHelper.applyDownloadedFile(DialerService.this, newPath[0], isGroup);
                    } else {
                        if (isGroup) {
                            DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(profileImagePath, 200);
                        } else {
                            DataHelper.getInstance(instance).updateDeliveryStatusForFile(profileImagePath, 200);
                        }
                    }
                } else {
                    String path = profileImagePath;

                    if (path.contains("::longMessage")) {
                        String[] newPath = profileImagePath.split("::longMessage");
                        path = newPath[0];
                        RetryScheduler retryScheduler = RetryScheduler.getInstance(instance);
                        retryScheduler.handler.removeCallbacks(retryScheduler.retryTask);
                        retryScheduler.handler.postDelayed(retryScheduler.retryTask, 10000L);
                    }
                    if (isGroup) {
                        DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(path, 404);
                    } else {
                        DataHelper.getInstance(instance).updateDeliveryStatusForFile(path, 404);
                    }
                }
            }
        });
    }

    /**
     * Runs on ImsExecutor after an upload. The message key is msgInfo.callerId when msgInfo is
     * present, otherwise callerId. A non-empty groupId selects the group path: groupId becomes
     * the destination and the group status table is updated. uploaded then chooses between sending
     * and marking the message failed.
     */
    @Override
    public final void onProfileUpdated(String recipient, String groupId, String serverFileName, String fileUrl, String metaData, String callerId, boolean uploaded, int messageType, MessageInfo msgInfo) {
        ImsExecutor.execute(new Runnable() {
            @Override
            public final void run() {

                try {

                    // Without a provider the message is only marked 404 and no retry is scheduled.
                    if (sipProvider == null) {
                        try {
                            if (groupId.length() != 0) {
                                if (msgInfo != null) {
                                    DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(msgInfo.callerId, 404);
                                } else {
                                    DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callerId, 404);
                                }
                            } else {
                                if (msgInfo != null) {
                                    DataHelper.getInstance(instance).updateDeliveryStatusForFile(msgInfo.callerId, 404);
                                } else {
                                    DataHelper.getInstance(instance).updateDeliveryStatusForFile(callerId, 404);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (sipProvider != null && (!SIPProvider.isConnected || !SIPProvider.registerStarted)) {
                        sipProvider.sendRegistration(60);
                        if (sipProvider.userSession.isOnline()) {
                            sipProvider.publishPresence(UserSession.getPresenceStatus(), UserSession.getPresenceNote());
                        } else {
                            sipProvider.publishPresence("offline", UserSession.getPresenceNote());
                        }
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!isDialerOpen()) {
                            try {
                                handler.removeCallbacks(closeRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.postDelayed(closeRunnable, 15000);
                        }
                    }
                    // Burn timers of 1000 or more are taken as milliseconds and turned into
                    // seconds, so 30000 gives 30. Smaller values such as 30 stay as they are.
                    long burnAfter = DataHelper.getInstance().getBurnTimer(callerId);
                    long burnAfterSeconds = burnAfter;
                    if (burnAfter >= 1000) {
                        burnAfterSeconds = burnAfter / 1000;
                    }
                    Cursor cursor = null;
                    com.elvalio.itelmobiledialer.model.Message quotedMessage = null;
                    boolean hasQuote = false;

                    // The pending row is read to learn whether it quotes another message, which a
                    // non-empty qcid shows.
                    if (msgInfo != null) {
                        cursor = MessageStore.MessageQuery.getMessagesByCaller(msgInfo.callerId);
                    } else {
                        cursor = MessageStore.MessageQuery.getMessagesByCaller(callerId);
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        quotedMessage = new com.elvalio.itelmobiledialer.model.Message(cursor);
                        if (!TextUtils.isEmpty(quotedMessage.qcid)) {
                            hasQuote = true;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }


                    // content1 is the body used when msgInfo is absent. Metadata follows the
                    // ":::::" separator. Without metadata the separator is stripped from serverFileName, so
                    // the body never ends in an empty section.
                    String content1;
                    if (uploaded) {
                        if (!TextUtils.isEmpty(metaData)) {
                            content1 = "sendFILE:{{{" + serverFileName + ":::::" + metaData + "}}}";
                        } else {
                            content1 = "sendFILE:{{{" + serverFileName.replace(":::::", "") + "}}}";
                        }
                    } else {
                        content1 = "";
                    }

                    if (!TextUtils.isEmpty(groupId)) {
                        // Group picture upload: the screen gets the server file name or FAILED,
                        // and no message is sent.
                        if (!TextUtils.isEmpty(callerId) && callerId.startsWith("GROUP_PROFILE_PICTURE_INDICATOR")) {
                            if (uploaded) {
                                AppLog.e("FileName " + serverFileName);
                                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                                intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", serverFileName);
                                LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                                intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", "FAILED");
                                LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
                            }
                        } else {
                            if (uploaded) {
                                long time = 0;
                                if (msgInfo != null) {
                                    time = DataHelper.getInstance(instance).getDateForCaller(msgInfo.callerId);
                                } else {
                                    time = DataHelper.getInstance(instance).getDateForCaller(callerId);
                                }
                                if (msgInfo != null) {
                                    // With msgInfo the body is the zipped text/plain descriptor
                                    // plus MTSIMI and the message date. A thread id with a type
                                    // goes as a quoted file, a type alone as a typed file, a quote
                                    // as a quoted message, and anything else as a plain file
                                    // message with time -1. Quoted text of 110 characters or more
                                    // that is not a descriptor drops its first 100, so 150
                                    // characters send the last 50.
                                    if (!TextUtils.isEmpty(msgInfo.threadId) && msgInfo.messageType != 0) {
                                        com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor.getInstance(sipProvider).sendQuotedFile(new ByteArray("sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date), groupId, msgInfo.callerId, true, msgInfo.date, msgInfo.messageType, msgInfo.content, msgInfo.payload.length >= 110 && !msgInfo.payload.toString().startsWith("sendFILE:{{{") ? msgInfo.payload.toString().substring(100) : msgInfo.payload.toString(), burnAfterSeconds, msgInfo.threadId, fileUrl);
                                    } else if (msgInfo.messageType != 0) {

                                        sipProvider.sendTypedFileMessage(groupId, "sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, msgInfo.callerId, msgInfo.date, msgInfo.messageType, true, NumberFormatter.getDefaultMessageType(), fileUrl, burnAfterSeconds);
                                    } else if (hasQuote) {
                                        sipProvider.sendQuotedMessage(groupId, "sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, true, fileUrl, NumberFormatter.getDefaultMessageType(),
                                                new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                                quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                    } else {
                                        sipProvider.sendFileMessage(groupId, "sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, true, fileUrl, NumberFormatter.getDefaultMessageType(), -1L, burnAfterSeconds);
                                    }
                                } else {
                                    if (hasQuote) {
                                        sipProvider.sendQuotedMessage(groupId, content1, true, fileUrl, NumberFormatter.getDefaultMessageType(),
                                                new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                                quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                    } else {
                                        sipProvider.sendFileMessage(groupId, content1, true, fileUrl, NumberFormatter.getDefaultMessageType(), time, burnAfterSeconds);
                                    }
                                }

                                // Once the message is handed to the provider, the local pending
                                // row with this caller id is deleted.
                                DataHelper dataHelper = DataHelper.getInstance(instance);
                                String rowCallerId = msgInfo != null ? msgInfo.callerId : callerId;
                                try {
                                    dataHelper.writableDatabase.delete("messages", "callerid = ?", new String[]{rowCallerId});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Failed upload: 404 goes into the group table. A toast appears
                                // only without msgInfo. With msgInfo a retry is scheduled while it
                                // still allows one, addressed to the thread or the group as
                                // isGroup chooses.
                                if (msgInfo != null) {
                                    DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(msgInfo.callerId, 404);
                                } else {
                                    DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callerId, 404);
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
                    } else {
                        // Single chat: the same choices as the group path, addressed to recipient,
                        // with the date from getDateByCallerId.
                        if (uploaded) {

                            long time = 0;
                            if (msgInfo != null) {
                                time = DataHelper.getInstance(instance).getDateByCallerId(msgInfo.callerId);
                            } else {
                                time = DataHelper.getInstance(instance).getDateByCallerId(callerId);
                            }
                            if (msgInfo != null) {
                                if (!TextUtils.isEmpty(msgInfo.threadId) && msgInfo.messageType != 0) {
                                    com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor.getInstance(sipProvider).sendQuotedFile(new ByteArray("sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date), recipient, msgInfo.callerId, false, msgInfo.date, msgInfo.messageType, msgInfo.content, msgInfo.payload.length >= 110 && !msgInfo.payload.toString().startsWith("sendFILE:{{{") ? msgInfo.payload.toString().substring(100) : msgInfo.payload.toString(), burnAfterSeconds, msgInfo.threadId, fileUrl);
                                } else if (msgInfo.messageType != 0) {
                                    // The typed path sends the bare descriptor without the MTSIMI
                                    // date suffix.
                                    sipProvider.sendTypedFileMessage(recipient, "sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}", msgInfo.callerId, msgInfo.date, msgInfo.messageType, false, NumberFormatter.getDefaultMessageType(), fileUrl, burnAfterSeconds);
                                } else if (hasQuote) {
                                    sipProvider.sendQuotedMessage(recipient, "sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, false, fileUrl, NumberFormatter.getDefaultMessageType(),
                                            new ByteArray(quotedMessage.quoteData.length() >= 110 && !quotedMessage.quoteData.startsWith("sendFILE:{{{") ? quotedMessage.quoteData.substring(100) : quotedMessage.quoteData),
                                            quotedMessage.quoteFromUser, quotedMessage.qcid, "", burnAfterSeconds);
                                } else {
                                    // The plain path here passes the callback's messageType rather
                                    // than the default type.
                                    sipProvider.sendFileMessage(recipient, "sendFILE:{{{" + serverFileName + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + msgInfo.date, false, fileUrl, messageType, -1L, burnAfterSeconds);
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
                            String rowCallerId = msgInfo != null ? msgInfo.callerId : callerId;
                            try {
                                dataHelper.writableDatabase.delete("messages", "callerid = ?", new String[]{rowCallerId});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (msgInfo != null) {
                                DataHelper.getInstance(instance).updateDeliveryStatusForFile(msgInfo.callerId, 404);
                            } else {
                                DataHelper.getInstance(instance).updateDeliveryStatusForFile(callerId, 404);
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

    /**
     * Synchronized on the service, so two callers run the operator check and the thread start one
     * after the other. It returns before the provider exists.
     */
    final synchronized void initializeSipProvider() {

        if (getOperatorCode().length() == 0) {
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

    private void makeVoipCall(final String number, final int callType, final boolean isPaid) {
        // No network: an alert with the no-data text, and no call.
        if (!NumberFormatter.isNetworkAvailable(this)) {
            showAlertDialog(getString(R.string.error_no_data_connection));
            return;
        }

        // An unknown switch address or port: a reconnect runs in the background and the user sees
        // the same no-data alert.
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


        // Only digits stay, then a leading 00 goes: "00 49-30-123" becomes "4930123".
        String destination = number.replaceAll("\\D", ""); // remove not digits
        if (destination.startsWith("00")) {
            destination = destination.substring(2);
        }

        // Marks a call as VoIP; placeCallThrough resets it.
        isCallBlocked = true;

        // if video telephony and ungranted permission = start VideoPermissionRequestActivity
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (callType == 1) && (PermissionUtil.ungrantedRecordPermissions(this).length > 0)) {
            Intent videoPermissionRequestActivity = new Intent(this, VideoPermissionRequestActivity.class);
            videoPermissionRequestActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            videoPermissionRequestActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(videoPermissionRequestActivity);

        } else {
            String callId = NumberFormatter.getCallIdPrefix() + UserSession.getUserNumber() + System.nanoTime();
            final String dialedNumber = destination;

            // A new call starts the conference number list empty.
            pendingNumbers.clear();

            executor.execute(new Runnable() {
                @Override
                public void run() {

                    // The provider sends the call from the executor while the call screen opens on
                    // this thread.
                    sipProvider.placeCall(callId, dialedNumber, isPaid, callType, false);

                }
            });

            if (callType == 0) {
                startCall("outgoing", dialedNumber, callId, isPaid);
            } else {
                // Video calls open with codec type 264.
                startVideoCall("outgoing", dialedNumber, callId, "264");
            }
        }
    }

    public final String formatNumberToCall(String callTo) {
        // for international call remove '+' or '00' or '011' and use the number
        // as is
        Log.i("SampleApp", "Number to call: " + callTo);
        // Examples: "+4930" and "004930" give "4930", and "011441" gives "441". With
        // user_country_code 49 a local "0301" gives "49301". The plus sign goes first, so "+0049"
        // also ends as "49". Without the preference, the country code is taken from the user's own
        // number.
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
            callTo = preferences.getString("user_country_code", NumberFormatter.getCountryCode(UserSession.getUserNumber())) + callTo.substring(1);
        }

        return callTo;
    }

	/**
	 * One ContactRecord reused for every call-through log row.
	 */
	private ContactRecord entryStore = new ContactRecord();

	public final void endOtherCalls(String sessionId) {
		// Keeps only sessionId: its RTP is marked inactive and the session ready, while every
		// other session is closed and removed. The screens then get conference_started with
		// display names for pendingNumbers, and the kept call id.
		SessionRegistry sr = SessionRegistry.peekInstance();

		Enumeration<String> ids = sr.sessions.keys();
		String toBeRemovedCallId = "";
		for (String id : Collections.list(ids)) {
			CallSession session = sr.sessions.get(id);
			if (id.equals(sessionId)) {
				session.rtp.active = false;
				session.ready = true;
			} else {
				session.rtp.close();
				sr.remove(id);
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

		// Call through the phone network, only when the account allows it. A log row of type 3 is
		// written at once and the outgoing-call broadcast goes out. 300 ms later the phone's
		// dialer gets ACTION_CALL for the formatted number.
		if (!stunInfo.CALLTHROUGH)
			return;

		entryStore.number = number;
		entryStore.date = System.currentTimeMillis();
		entryStore.type = 3;
		DataHelper.getInstance(this).insertCallLog(entryStore);
		
		isOutgoingCall = true;
		isCallBlocked = false;

		final Intent saveIntent = new Intent(Intent.ACTION_CALL);
		saveIntent.setData(Uri.parse("tel:" + NumberFormatter.formatNumber(number)));
		sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
		saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(saveIntent);
			}
		}, 300);
	}

	private synchronized void closeSipProvider() {

		// On a new thread, autoRegister is turned off and the provider stopped. started is cleared
		// before the field is nulled, and the connectivity receiver leaves a provider alone while
		// started is false.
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

	private void exitService() {

		// Stores DIALER_OPEN false, closes the provider on its own thread and sends the exit
		// intent. It then stops retries and the burn thread, and calls stopSelf, which leads to
		// onDestroy.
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
		// Runs on the shared AsyncTask pool rather than the serial default executor.
		new LastContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void startAudioCall(final String callType, final String number, final String cid) {
		startCall(callType, number, cid, false);
	}

	public final void startCall(final String callType, final String number, final String cid, final boolean isPaid) {

		Intent intent ;
		
		// The AppRTC screen gets the caller flag, true for any type other than incoming, and the
		// session's body as identity, or "" when no session exists.
		if(SIPProvider.getConfig().isAppRTCVideoEnabled()){
			intent = new Intent(this, CallFrameGUIActivityAppRTC.class);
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

		// homekeyexit is committed synchronously before the call screen starts.
		preferences.edit().putBoolean("homekeyexit", false).commit();
		startActivity(intent);
		final Intent callIntent = intent;

		// 1.5 s later an incoming call gets its staged log row and its notification; any other
		// call gets a log row for the provider's current call.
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
		// Same as startCall, with is_video_call true, no paid flag and the given codec type.
		Intent intent;
		if(SIPProvider.getConfig().isAppRTCVideoEnabled()){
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

	public final void handleIncomingMessage(String groupID, final Message message) {
		// Stores a received message, starts any file download, notifies, and adds the sender as a
		// subscriber. groupID is the message's call id; it keys the row, the download and the
		// duplicate check.
		try {
			messageLogger.log(message.dump());
			Log.d("fileTrace", "isFileAutoDownloadEnabled: " + NumberFormatter.isFileAutoDownloadEnabled(this));

			// With IM turned off the message is dropped: no row and no notification.
			boolean isIMEnabled = preferences.getBoolean("IS_IM_ENABLED", true);
			if (!isIMEnabled)
				return;

			if (message.getEditCount() == -1)
				return;

			// A message for an unknown group creates the group from the message's own details and
			// sets its key.
			if (message.getGroupId().length() != 0
					&& !DataHelper.getInstance(instance).groupExists(message.getGroupId())) {
				DataHelper.getInstance(instance).createGroup(message.getGroupId(), message.getGroupName(),
						message.getGroupMembers(), "", 0, message.getGroupType(), message.getE2E());
				sipProvider.updateGroupKey(message.getGroupId(), message.getE2E());
			}


			MessageEntry entry = new MessageEntry();
			// Row mapping: lookupKey is the text, name the sender, number the group id (empty for
			// a single chat) and type the edit count.
			entry.lookupKey = message.getMsgContent().toString();
			entry.name = message.getFromUser();
			entry.category = 200;
			entry.timeStamp = message.getTimeStamp();
			entry.flags = 1; // INCOMING MESSAGE
			entry.number = message.getGroupId();

			entry.type = message.getEditCount();
			// mode 0 when the message's chat is open on screen, 1 otherwise.
			boolean isCurrentlyOpenedGroup = MessageFragmentGroup.isOpen
					&& entry.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId);
			boolean isCurrentlyOpenedInd = entry.number.length() == 0 && MessageFragment.isOpen
					&& entry.name.equalsIgnoreCase(MessageFragment.currentNumber);
			if (isCurrentlyOpenedInd || isCurrentlyOpenedGroup) {
				entry.mode = 0;
			} else {
				entry.mode = 1;
			}

			entry.groupId = groupID;
			entry.buddyPublicKey = message.getOcid();
			entry.buddySeed = message.getQcid();

			entry.priority = message.getBroadcastID();

			// For a quote, privateKey gets the stored text of the quoted message with markup
			// stripped, or the message's original text when none is stored.
			if (!TextUtils.isEmpty(message.getQcid())) {
				Cursor cursor = MessageQuery.getMessagesByOcid(message.getQcid());
				String markup = "";
				if (cursor != null && cursor.moveToFirst()) {
					markup = cursor.getString(cursor.getColumnIndex("content"));
				}
				if (cursor != null) cursor.close();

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
				// Reply: content gets the quoted row's file path, or else the file name parsed
				// from a quoted file descriptor.
				Cursor cursor = MessageQuery.getMessagesByOcid(entry.buddySeed);
				messageLogger.log(cursor);

				if (cursor != null && cursor.moveToFirst()) {
					com.elvalio.itelmobiledialer.model.Message message1 = new com.elvalio.itelmobiledialer.model.Message(cursor);
					entry.content = message1.filePath;
				} else {
					if (entry.privateKey.contains("sendFILE:{{{")) {
						entry.content = FileMessageParser.parse(entry.privateKey);
					}
				}
				if (cursor != null) cursor.close();
			}


			// True for a call id not yet seen for download, and for any zipped-descriptor message
			// (containing ,fileType), which is handled again even when seen.
			boolean isFileMessageNotEncountered = !fileMessageIds.contains(entry.groupId)
					|| message.getMsgContent().toString().contains(",fileType");

			// The sendFILE form with its ::::: metadata section.
			boolean isBurnFileMessage = (message.getMsgContent().toString().startsWith("sendFILE:{{{")
					&& message.getMsgContent().toString().contains(":::::"));

			boolean isSentFileMessage = false;
			if (isBurnFileMessage) {

				// even if the download fails, we add the id to the list
				fileMessageIds.add(entry.groupId);

				// ,fileType marks the zipped text descriptor. Such a file goes into the app's
				// private files and is downloaded regardless of the auto-download setting.
				boolean isCallThroughMessage = message.getMsgContent().toString().contains(",fileType");

				if (isCallThroughMessage) {
					// An edited descriptor gets a unique id made of the call id, a fixed marker
					// and the time, so it is stored as a new row.
					if (message.getEditCount() > 0) {
						// an edited file message gets a unique id
						groupID = groupID + "aYWtSeBeHtToNsIhT" + System.currentTimeMillis();
						entry.groupId = groupID;
					}
				}

				// The file name is the part after the last "[{#", so "a.jpg[{#b.jpg" gives
				// "b.jpg".
				String msgOnly = FileMessageParser.parse(message.getMsgContent().toString());
				String[] parts = msgOnly.split("\\[\\{\\#");
				String fileName = parts[0];
				if (parts.length >= 2)
					fileName = parts[parts.length - 1];

				File file;
				if (isCallThroughMessage)
					file = fileInside(AppContext.context.getFilesDir(), fileName);
				else
					file = fileInside(new File(String.valueOf(ProfileImageHelper.getReceivedMediaDirectory())), fileName);
				fileName = file.getName();

				// An existing file is kept and the new one gets a prefix: "b.jpg" becomes
				// "new_-_b.jpg".
				if (file.exists()) {
					file = new File(file.getParent(), "new_-_" + fileName);
				}

				UserSession.getUserName();
				UserSession.getAuthToken();

				if (isFileMessageNotEncountered) {
					// Downloads when auto-download is on and storage granted, or for a descriptor,
					// and sets category 2. Otherwise the category is 7347, and the storage overlay
					// opens when the dashboard is visible and the permission dialog has not been
					// shown.
					if ((NumberFormatter.isFileAutoDownloadEnabled(this) && PermissionHelper.StorageRequest.getInstance(this).isGranted()) || isCallThroughMessage) {
						FailedMessageHandler.download(msgOnly, file, groupID, !TextUtils.isEmpty(message.getGroupId()),
								this, this, isCallThroughMessage, isCallThroughMessage ? 3 : 1);
						entry.category = 2;
					} else {
						entry.category = 7347;
						if (!PermissionHelper.StorageRequest.getInstance(this).isGranted() && !PermissionUtil.dialogShown && DashboardActivity.visible) {
							Intent intent = new Intent(this, PermissionOverlayActivity.class);
							intent.putExtra("permission_overlay_type", OverlayType.STORAGE);
							startActivity(intent);
						}
					}
				}

				entry.groupName = file.getAbsolutePath();
				// Only descriptors keep the text as mimeType with level 0; other rows get an empty
				// mimeType and level 1.
				isSentFileMessage = isCallThroughMessage;
			} else if (message.getMsgContent().toString().contains("file:{{")
					&& message.getMsgContent().toString().endsWith("}}") && isFileMessageNotEncountered) {
				// Older file:{{path}} form: the path between file:{{ and the first }} is
				// downloaded under its lower-cased name. The row's text is rewritten into the
				// sendFILE form with the caption.
				fileMessageIds.add(entry.groupId);

				String[] parts = message.getMsgContent().toString().split("file:\\{\\{");
				int endIndex = parts[1].indexOf("}}");
				String filePath = parts[1].substring(0, endIndex);
				Log.d("fileTrace", "Server file Path of the uploaded file: " + filePath);
				File file = fileInside(new File(String.valueOf(ProfileImageHelper.getReceivedMediaDirectory())),
						filePath.toLowerCase());

				String uName = UserSession.getUserName();
				String apiKey = UserSession.getAuthToken();

				new ProfileImageHelper(this).new FileDownloadTask(this, file, groupID,
						!TextUtils.isEmpty(message.getGroupId()), this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								ProfileImageHelper.attachmentUrl, uName, apiKey, filePath);

				String captionText = FileMessageParser.parseCaption(message.getMsgContent().toString());

				entry.groupName = file.getAbsolutePath();
				entry.category = 2;
				entry.lookupKey = "sendFILE:{{{" + filePath + ":::::caption{{" + captionText + "}},remoteCallID{{}}}}}";
			}

			// Burn timer, encryption flag, and 1 or 0 for whether decryption succeeded.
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

				// A location request is answered when the sender has a live, eligible request
				// record and fine location is granted.
				if (MimeTypeResolver.resolveMimeType(entry.lookupKey) == MimeType.LocationRequest) {
					long expireTime = LocationRequestReader.getLocationExpireTime(entry.name);
					if (expireTime != -1 && ImsContactChecker.isEligible(expireTime)
							&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						LocationRequester.request(this, entry.name);
					}
				}

				// End-to-end messages trigger a key request for the sender or, below, for the
				// group.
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

				// One notification per call id, and only for a decrypted single part or first
				// part. The id set belongs to the push messaging service, so an id noted there
				// also stops this notification.
				ReveFirebaseMessagingService.seenCallIds.add(message.getCallID());

				// The HH:mm time goes into setNotificationData's fourth slot, the one named
				// displayName.
				String localTime = (new SimpleDateFormat("HH:mm", Locale.ENGLISH)).format(entry.timeStamp);
				notificationRunnable.setNotificationData(entry.name, entry.lookupKey, entry.number, localTime,
						entry.groupId);
				handler.post(notificationRunnable);
			}

			// Sync
			if (!DataHelper.getInstance(this).hasSubscriberExact(entry.name)) {
				DataHelper.getInstance(this).createSubscriber(entry.name);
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
		File file = new File(base, name);
		try {
			// The separator is appended so that a base of /d/media does not admit /d/media2/x.
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			if (file.getCanonicalPath().startsWith(basePath))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A name that leads outside keeps only its last element, so "../../x.db" gives "x.db"
		// inside base. An IOException takes the same path.
		return new File(base, new File(name).getName());
	}

	public static String buildSdpInfo() {
		StringBuilder sb = new StringBuilder();
		// sdp= followed by the local SDP when AppRTC video is on, otherwise nothing after the
		// equals sign.
		sb.append("sdp=" + (SIPProvider.getConfig().isAppRTCVideoEnabled() ? DialerSettings.getInstance().sdpInfo : ""));
		return sb.toString();
	}

	public final String getLocationPayload() {
		// Example: latitude 1.5 and longitude 2.5 give ;;;1.5;2.5 inside double quotes. It is null
		// while no position is known.
		if (location != null) return "\";;;" + location.latitude + ";" + location.longitude + "\"";

		return null;
	}

	public final void setInfo(ResponseSdpInfo responseSDPInfo) {
		Log.i("setInfo", "StartTime: " + System.currentTimeMillis());

		// The remote SDP goes to the call screen and into DialerSettings only when AppRTC video is
		// on and the SDP is not empty.
		if(responseSDPInfo != null && responseSDPInfo.sdp != null && responseSDPInfo.sdp.length > 0){
			if(SIPProvider.getConfig().isAppRTCVideoEnabled()){
				Log.e("Pias", "Dialer Service "+responseSDPInfo.sdp.toString());
				Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
				intent.putExtra("apprtc.SDP", responseSDPInfo.sdp.toString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				DialerSettings.getInstance().remoteSdp = responseSDPInfo.sdp.toString();
			}
		}

		Log.i("setInfo", "EndTime: " + System.currentTimeMillis());
	}

	public final void changeP2PInfo(String number, String iceCandidate) {
		Log.i("DialerService", "CallRTCClient changeP2PInfo: number: " + number + " info: " + iceCandidate);
		// Candidates that arrive before the RTC client is ready wait in pendingIceCandidates.
		if (DialerSettings.rtcClientReady) {
			Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
			intent.putExtra("apprtc.ICE_CANDIDATE", iceCandidate);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else
			DialerSettings.pendingIceCandidates.add(iceCandidate);
	}

	public final void saveMessage(Message message, String msgOriginator) {
		// Stores a message this user sent: flags 0, mode 0, category -1, lookupKey the given
		// originator text and groupId the call id. It goes into the group table when a group id
		// exists.
		if (message.getEditCount() == -1) {
			return;
		}
		String content;
		Cursor messageCursor = null;
		MessageEntry entry = new MessageEntry();
		messageLogger.log(message.dump());
		entry.lookupKey = msgOriginator;
		entry.name = message.getUser();
		entry.timeStamp = message.getTimeStamp();
		entry.flags = 0;
		entry.mode = 0;
		entry.category = -1;
		entry.groupId = message.getCallID();
		entry.number = message.getGroupId();
		entry.type = message.getEditCount();
		entry.count = message.getE2E();
		entry.buddyPublicKey = message.getOcid();
		entry.buddySeed = message.getQcid();
		entry.expireTime = message.getBurnTimerMillis();
		// Quoted text as in handleIncomingMessage, but passed through formatText.
		if (!TextUtils.isEmpty(message.getQcid())) {
			messageCursor = MessageStore.MessageQuery.getMessagesByOcid(message.getQcid());
			content = "";
			if (messageCursor != null && messageCursor.moveToFirst()) {
				content = messageCursor.getString(messageCursor.getColumnIndex("content"));
			}
			if (messageCursor != null) messageCursor.close();
			if (!TextUtils.isEmpty(content)) {
				entry.privateKey = NumberFormatter.formatText(content);
			} else {
				entry.privateKey = message.getOrgmessage().toString();
			}
		} else {
			entry.privateKey = "";
		}
		// Here the quoted row is looked up by caller id. If it is missing and the quote is a file
		// descriptor, that file is downloaded into the received media folder; content stays empty
		// when the name leads outside it.
		if (!TextUtils.isEmpty(entry.buddySeed)) {
			messageCursor = MessageStore.MessageQuery.getMessagesByCaller(entry.buddySeed);
			if (messageCursor != null && messageCursor.moveToFirst()) {
				entry.content = new com.elvalio.itelmobiledialer.model.Message(messageCursor).filePath;
			} else {
				if (entry.privateKey.contains("sendFILE:{{{")) {
					entry.content = FileMessageParser.parse(entry.privateKey);
					File directory = new File(ProfileImageHelper.getReceivedMediaDirectory(), "");
					File file = new File(ProfileImageHelper.getReceivedMediaDirectory(), entry.content.toLowerCase());
					if (isInsideDirectory(directory, file)) {
						UserSession.getUsername();
						UserSession.getPassword();
						FailedMessageHandler.download(entry.content, file, entry.buddySeed, TextUtils.isEmpty(message.getGroupId()) ? false : true, this, this, false, 1);
						entry.content = file.getAbsolutePath();
					} else {
						entry.content = "";
					}
				}
			}
		}
		if (messageCursor != null) messageCursor.close();
		entry.filePath = message.getMsgOriginator();
		if (!TextUtils.isEmpty(message.getFilePath()))
			entry.groupName = message.getFilePath();
		// A long multipart message's text is read from its zip file and replaces lookupKey and
		// mimeType.
		if (message.isMultipartLong() && !TextUtils.isEmpty(entry.groupName)) {
			String decodedListId = MessageFileHelper.readZipText(entry.groupName);
			if (!TextUtils.isEmpty(decodedListId)) {
				entry.lookupKey = decodedListId;
				entry.mimeType = decodedListId;
			}
		}
		if (message.getGroupId().length() != 0) {
			DataHelper.getInstance(DialerService.instance).insertGroupMessage(entry);
		} else
			DataHelper.getInstance(DialerService.instance).insertMessage(entry);
	}

	private static boolean isInsideDirectory(File base, File file) {
		try {
			// Canonical paths resolve .. and links before the prefix test; an IOException counts
			// as outside.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public final void showToast(String message) {
		// Toasts need a looper thread; showMessage posts here from threads without one.
		Toast.makeText(DialerService.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a text from the server (an SMS result) as a toast. The callers run on the signalling
	 * thread, which has no looper, so the toast is posted to the main thread.
	 */
	public final void showMessage(final String message) {
		new Handler(Looper.getMainLooper()).post(() -> showToast(message));
	}

	/** The welcome text of a sign-up reply, shown in the alert screen. */
	public final void showWelcomeMessage(String message, String fromName) {
		showAlertDialog(message);
	}

	/** The login session value the key, block and history packets digest: the switch nonce. */
	public static String getSessionId() {
		SIPProvider provider = sipProvider;
		return provider != null && provider.nonce != null ? provider.nonce.toString() : "";
	}

	/**
	 * Pauses registration (REGISTER 0 and presence offline) on the service's own thread: the one
	 * job of a posted close, of the stop_registration_and_unpublish extra and of the
	 * PAUSE_REGISTER_UNREGISTER_DIALER command.
	 */
	static void pauseRegistration(DialerService service) {
		// Before onCreate made the handler, nothing is posted.
		if (service.handler != null) {
			service.handler.post(new PauseRegistrationRunnable(service));
		}
	}

	/** Closes the provider and builds a new one from the current settings. */
	final void restartSipProvider() {
		// stop runs on the caller's thread here, unlike in closeSipProvider, and autoRegister is
		// left as it is.
		if (sipProvider != null) {
			sipProvider.stop(false);
			sipProvider = null;
		}
		initializeSipProvider();
	}

	/** Call-forwarding commands: each request is an INFO sent by its own thread. */
	final void queryCallForwardingStatus() {
		new CallForwardingQueryThread(this).start();
	}

	final void addOrUpdateCallForwardingRequest(String number) {
		new CallForwardingAddThread(this, number).start();
	}

	final void disableCallForwardingRequest() {
		new CallForwardingDisableThread(this).start();
	}

	/** Subscribes to the contacts whose presence is not known yet. */
	final void createContactDirectory() {
		if (sipProvider != null) {
			sipProvider.populateContactDirectory();
		}
	}

	/** In-call commands, each run by the runnable that does its job. */
	final void transferCall(String number, String callId) {
		executor.execute(new ReferCallRunnable(this, callId, number));
	}

	final void switchCall() {
		executor.execute(new ToggleHoldRunnable(this));
	}

	final void mergeCalls() {
		executor.execute(new MergeCallsRunnable(this));
	}

	final void send183ForCallID(String callId) {
		executor.execute(new NotifySessionRunnable(this, callId));
	}

	final void acceptCall(String callId) {
		executor.execute(new AcceptCallRunnable(this, callId));
	}

	/** Sends REGISTER with the normal expiry; without a provider, the provider is started first. */
	final void startRegistration() {
		if (sipProvider != null) {
			sipProvider.sendRegistration(60);
		} else {
			// A user who has just signed up has no provider yet: it registers the stored login
			// once started, and without an operator code that is asked for first.
			initializeSipProvider();
		}
	}

	private void showAlertDialog(String message) {
		// A service has no window, so the text opens in an activity. Starting one from outside an
		// activity needs FLAG_ACTIVITY_NEW_TASK.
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

	public final void startRinging(final String number) {
		// Rings once per call: isRinging stops a second start until stopRinging. With Bluetooth
		// A2DP on, the mode stays normal instead of ringtone.
		RingtoneDefaults ringer = this.connectivityHelper;
		if (!RingtoneDefaults.isRinging) {
			RingtoneDefaults.isRinging = true;
			if (ringer.audioManager.isBluetoothA2dpOn()) {
				Log.d("BluetoothTest", "isBluetoothA2dpOn: true : before ringing Setting audio mode to MODE_NORMAL ");
				ringer.audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				ringer.audioManager.setMode(AudioManager.MODE_RINGTONE);
			}
			Uri defaultUri = Uri.parse(AccountPrefs.getStringPref("RINGTONE_URI", RingtoneDefaults.getDefaultRingtoneUri()));
			// a ringtone set for this number takes precedence over the general one
			Uri ringtoneUri = AccountPrefs.getStringPref(number + "RINGTONE_URI", "").length() != 0
					? Uri.parse(AccountPrefs.getStringPref(number + "RINGTONE_URI", RingtoneDefaults.getDefaultRingtoneUri())) : defaultUri;
			ringer.ringtone = RingtoneManager.getRingtone(ringer.context, ringtoneUri);
			ringer.handler.post(ringer.ringRunnable);
			// Vibration needs both the general and the per-number setting to be non-zero, and the
			// per-number pattern wins when stored (not -1). Example: general 2 with the number
			// unset gives pattern 2; per-number 0 gives none. Repeat index 0 loops until
			// stopRinging cancels it.
			if (PrefsStore.getInt("VIBRATION_IN_CALL", 1) != 0
					&& PrefsStore.getInt(number + "VIBRATION_IN_CALL", 1) != 0) {
				if (PrefsStore.getInt(number + "VIBRATION_IN_CALL", -1) == -1) {
					ringer.vibrator.vibrate(RingtoneDefaults.getVibrationPattern(PrefsStore.getInt("VIBRATION_IN_CALL", 1)), 0);
				} else {
					ringer.vibrator.vibrate(RingtoneDefaults.getVibrationPattern(PrefsStore.getInt(number + "VIBRATION_IN_CALL", 1)), 0);
				}
			}
			ringer.audioManager.setSpeakerphoneOn(true);
		}
	}

	public final void stopRinging(boolean isOld) {
		// isOld puts the audio in communication mode; otherwise the mode saved before ringing
		// comes back. The speaker turns off unless the call screen turned it on, and vibration,
		// ringtone and the ring runnable stop.
		RingtoneDefaults defaults = this.connectivityHelper;
		defaults.audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
		if (isOld) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				defaults.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			defaults.audioManager.setMode(defaults.previousMode);
		}
		RingtoneDefaults.isRinging = false;
		if (!CallFrameGUIActivity.isSpeakerOn) {
			defaults.audioManager.setSpeakerphoneOn(false);
		}
		defaults.vibrator.cancel();
		if (defaults.ringtone != null) {
			defaults.ringtone.stop();
			defaults.ringtone = null;
		}
		if (defaults.handler != null) {
			defaults.handler.removeCallbacks(defaults.ringRunnable);
		}
	}

	public final void updateBalance(String balance, SIPProvider.BalanceSource source) {
		// Only the balance server, the switch and OTHERS update the balance; other sources are
		// ignored. refreshBalance sends "" from OTHERS, which blanks the shown balance until the
		// query answer arrives.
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

	public final void displayStatus(final String callId, String status) {
		// Two broadcasts: the plain text, and {callId, status} under display_status_callid.
		sendDialerBroadcast("display_status", status);
		broadcastStringArray("display_status_callid", new String[] { callId, status });
	}

	public final void displayDuration(String callid, String duration) {
		sendDialerBroadcast("display_duration", duration);
		broadcastStringArray("display_duration_callid", new String[] { callid, duration });
	}

	public static String getUsername() {
		return UserSession.getUsername();
	}

	public static String getUserNumber() {
		// The user name doubles as the user's number.
		return UserSession.getUsername();
	}

	public static String getPassword() {
		return UserSession.getPassword();
	}

	public static String getBalance() {
		return UserSession.getBalance();
	}

	public final void sendDialpadBroadcast(String tag, String message) {
		// Channel of the dial pad screen.
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(tag, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void sendDialerBroadcast(String tag, String message) {
		// Channel of the call screen.
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra(tag, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void addImContact(String num) {
		// Ignores empty numbers, the user's own number and accounts without IM. In e2e mode 1 the
		// contact's key is requested.
		if (num.length() > 0 && !num.equals(getUserNumber()) && SIPProvider.getConfig().IM) {
			DataHelper.getInstance(DialerService.instance).createSubscriber(num);
			if (NumberFormatter.getE2eMode() == 1) {
				KeyRequestReceiver.requestBuddyKey(this, num);
			}
		}
	}

	private void sendProgress(String callId, String progress) {
		// Progress intent: CALLER_ID names the file message, PROGRESS the value the transfer
		// reported.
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
		// The sign-up PIN from TEMP_PIN is stored and the screens are told. Then the account
		// preferences, the prefs store, the database and DataHelper are set up in that order.
		UserSession.setPin(preferences.getString("TEMP_PIN", ""));
		sendSignupBroadcast("SIGNUP_STATUS", "success");
		AccountPrefs.initialize(getApplicationContext());
		PrefsStore.init(getApplicationContext());
		AppDatabase.prepare(getApplicationContext());
		DataHelper.getInstance(getApplicationContext());
	}

	public static void requestGroupInfo(ArrayList<String> numbers) {
		// With no provider the flag stays unset, so the next InitRunnable asks again. It is set
		// only after the queries have been sent.
		if (sipProvider == null) {
			return;
		}
		for (String number : numbers) {
			sipProvider.queryGroupInfo(number, NumberFormatter.getE2eMode());
		}
		SettingsStore.setFlag("IS_GROUP_INFO_UPDATED");
	}

	public final void onSignupFailed(String message) {
		Log.w("DialerService", "Signup failed: " + message);
		sendSignupBroadcast("SIGNUP_STATUS", "failed");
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
		// true when never written, so the dialer counts as open until something closes it.
		return preferences.getBoolean("DIALER_OPEN", true);
	}

	public void showNotification(String number, String message, String clid) {

		// Used for group event texts: when that chat is on screen, its notification is cancelled
		// instead. Special bodies become fixed texts, and a zipped descriptor shows nothing.
		if (MessageFragment.isOpen && clid.length() == 0 && number.equalsIgnoreCase(MessageFragment.currentNumber)) {
			MessageNotifier.getInstance().cancelNotification(number);
			return;
		}
		if (MessageFragmentGroup.isOpen && clid.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
			MessageNotifier.getInstance().cancelNotification(clid);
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
					if(message.contains("{{text/plain}},zipped{{true}}"))
						return;
					else
						notiMsg = getString(R.string.you_have_received_file_tap_to_see_it);
				}else if(message.startsWith("contact:{{") && message.endsWith("}}"))
					notiMsg = getString(R.string.contactInfoReceived);
				else if(message.contains("_:::*:::_")){
					// The text before the marker plus a quote character: "Hi_:::*:::_x" shows
					// "Hi'".
					int index=message.indexOf("_:::*:::_");
					notiMsg = message.substring(0, index)+"'";
				}
			}

		Log.w("NotificationTest", "Current Count: " +
				MessageNotifier.getInstance().notifications.size() + " call id:  " + null);

		MessageNotifier.getInstance().notifications.add(new MessageNotification(notiMsg, null, TextUtils.isEmpty(clid) ? number : clid,
				TextUtils.isEmpty(clid) ? "" : number, !TextUtils.isEmpty(clid)));

		Log.i("DialerService", "ShowNotification - number: " + number + " message: " + notiMsg);
		notificationHelper = AppSettings.getInstance(this);

		if (notificationMap.containsKey(null))
			return;

		notificationHelper.showMessageNotification(number, MessageNotifier.getInstance().notifications, clid);

		notificationMap.put(null, new MessageNotification(
				notiMsg, null, TextUtils.isEmpty(clid) ? number : clid, TextUtils.isEmpty(clid) ? "" : number,
				!TextUtils.isEmpty(clid)));
		if (preferences != null) {
			// The popup opens when POPUP_NOTIFICATION is on and no popup is visible.
			boolean showPopUpNoti = PrefsStore.getBoolean("POPUP_NOTIFICATION",
					true);
			if (showPopUpNoti && !BaseActivity.isPopupVisible()) {
				BaseActivity.showPopup();

			}

		}
	}

	public final void updateRateDuration(String arg) {
		// Sent both to the dial pad and on rate_intent.
		sendDialpadBroadcast("rate_duration", arg);
		Intent intent = new Intent("rate_intent");
		intent.putExtra("rate_duration", arg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	public final void setAccessKey(String key) {
		// The first key is kept; later keys are ignored while one is stored.
		if (getAccessKey().length() == 0) {
			preferences.edit().putString("access", key).commit();
		}
	}

	public final void downloadProfilePicture(String hash) {
		// Runs only for a new hash, with one download per user at a time. The hash is stored on
		// error as well as on success, so a failed picture is not fetched again for the same hash.
		if (!hash.equals(preferences.getString("mypichash", ""))) {
			if (fileList.contains(getUsername())) {
				return;
			}
			Log.i("DialerService", "in downloading pro pic");
			fileList.add(getUsername());
			ProfileImageHelper profileHelper = new ProfileImageHelper(this);
			ImageDownloader.downloadImage(this, null, new ErrorCallback() {
				@Override
				public void onCode(int code) {

				}

				@Override
				public void onError(FileApiError error) {
					fileList.remove(getUsername());
					try {
						preferences.edit().putString("mypichash", hash).apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onMessage(String path) {
					profileHelper.notifyImageUpdated(null);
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

    public ArrayList<String> pendingItems = new ArrayList<>();

    public final void handleGroupCreated(String from, String callId, String groupId, String groupName, String grpMembers, int groupType, String offlineMsg, int e2eStatus, long timeStamp) {
        // Group creation: the screens are told and the group row written. A system message is
        // added, read when the chat is open, with a notification when someone else added the user.
        // The member list is then refreshed and, in mode 1, the group key requested.
        Log.i("DialerService", " Ongroup created: " + groupName);
        Intent messagesIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messagesIntent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messagesIntent);
        DataHelper.getInstance(instance).createGroup(groupId, groupName, grpMembers, from, groupType, offlineMsg, e2eStatus);
        // Messages count as read when this group's chat is currently open
        short deliveryStatus;
        if (MessageFragmentGroup.isOpen && groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }

        String userPhone = UserSession.getUserNumber();
        String displayName = from;
        // For a group the user made: the plain created text and no notification.
        if (from.equals(userPhone)) {
            DataHelper.getInstance(instance).insertSystemMessage(callId, groupId, getString(R.string.group_has_been_created), timeStamp, deliveryStatus);
        } else {
            String contactName = ContactUtils.getDisplayName(this, from);
            if (contactName != null) {
                displayName = contactName;
            }
            String msg = String.format(getString(R.string.someone_has_added_you_to_this_group), displayName);
            DataHelper.getInstance(instance).insertSystemMessage(callId, groupId, msg, timeStamp, deliveryStatus);
            showNotification(displayName, String.format(getString(R.string.someone_has_added_you_to_this_group) + " '%s'", displayName, groupName), groupId);
        }


        ChatRefresher.refresh();
        sendMessageBroadcast("group_joined", groupId);

        broadcastGroupMembers(groupId);

        if (NumberFormatter.getMode() == 1) {
            KeyRequestReceiver.requestGroupKey(this, groupId);
        }
    }

    public final void updateGroupName(Message msg) {

        // An unknown group gets a placeholder row named Group and a subscription. A name equal to
        // the stored one ends here.
        if (!DataHelper.getInstance(this).groupExists(msg.getGroupId())) {
            msg.getCallID();
            DataHelper.getInstance(this).createGroup(msg.getGroupId(), "Group", "", "", 0, msg.getGroupType(), msg.getE2E());
            sipProvider.subscribeGroup(msg.getGroupId(), msg.getE2E());
        }


        if (msg.getGroupName().equals(DataHelper.getInstance(this).getGroupName(msg.getGroupId()))) {
            return;
        }

        short deliveryStatus;
        if (MessageFragmentGroup.isOpen && msg.getGroupId().equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }


        String oldName = GroupLookup.find(this, msg.getGroupId()).name;
        DataHelper dataHelper = DataHelper.getInstance(this);
        String groupId = msg.getGroupId();
        String groupName = msg.getGroupName();
        Log.d("mLatitude", "updateGroupName");
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            if (dataHelper.writableDatabase.update("group_table", values, "groupid = ?", new String[]{groupId}) > 0) {
                dataHelper.notifyDataChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The name is read back after the update. Unchanged gives status texts 34 or 35 without a
        // name, changed gives 26 or 27 with it; the first of each pair is used when the user made
        // the change.
        String name2 = GroupLookup.find(this, msg.getGroupId()).name;
        if (name2.equals(oldName)) {
            ChatRefresher.refresh();


            String displayName = msg.getFromUser();
            if (DialerCache.displayNames.containsKey(msg.getFromUser())) {
                displayName = DialerCache.displayNames.get(msg.getFromUser());
            }

            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(34), ""), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(34), ""), msg.getGroupId());
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(35), displayName, ""), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(35), displayName, ""), msg.getGroupId());
            }
        } else {
            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }
            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(26), name2), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(26), name2), msg.getGroupId());
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(27), displayName, name2), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(27), displayName, name2), msg.getGroupId());
            }
        }
        sendMessageBroadcast("update_group_name", msg.getGroupId());
    }

    public final void addGroupMembers(Message msg) {


        // Members in the message that are not stored yet, the user excluded, are added. Example:
        // stored 1;2 and a message of 2;3 plus the own number give delta [3], and 1;2;3 is stored.
        // Text 28 when the user added them, otherwise 25 with a notification.
        if (msg.getGroupMembers().length() == 0) {
            return;
        }


        short deliveryStatus;
        if (MessageFragmentGroup.isOpen && msg.getGroupId().equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }

        if (!DataHelper.getInstance(this).groupExists(msg.getGroupId())) {
            msg.getCallID();
            DataHelper.getInstance(this).createGroup(msg.getGroupId(), msg.getGroupName(), msg.getGroupMembers(), "", 0, msg.getGroupType(), msg.getE2E());
            sipProvider.subscribeGroup(msg.getGroupId(), msg.getE2E());
        }

        ArrayList<String> currentMemberList = new ArrayList<String>();
        ArrayList<String> delta = new ArrayList<String>();
        String[] existing = DataHelper.getInstance(this).getGroupMemberNumbers(msg.getGroupId());
        if (existing != null) {
            for (String member : existing) {
                currentMemberList.add(member);
            }
        }
        String[] members = (msg.getGroupMembers()).split(";");

        for (String member : members) {
            if (!currentMemberList.contains(member)) {
                if (!member.equals(UserSession.getUserNumber())) {
                    currentMemberList.add(member);
                    delta.add(member);
                }
            }
        }
        if (delta.size() > 0) {
            members = new String[currentMemberList.size()];
            members = currentMemberList.toArray(members);
            String updated = String.join(";", members);
            Log.i("memebers", updated);
            DataHelper.getInstance(this).updateGroupMember(msg.getGroupId(), updated);
            broadcastGroupMembers(msg.getGroupId());


            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }

            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(28), NumberFormatter.joinWith(this, ", ", delta.toArray(new String[delta.size()]))), msg.getTimeStamp(), deliveryStatus);
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(25), displayName, NumberFormatter.joinWith(this, ", ", delta.toArray(new String[delta.size()]))), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(25), displayName, NumberFormatter.joinWith(this, ", ", delta.toArray(new String[delta.size()]))), msg.getGroupId());
            }
        }
    }

    public final void syncGroupMembers(Message msg) {


        // The message lists the removed members, de-duplicated. If it names the user and the
        // stored count is 1, the group is marked left. Otherwise they are removed from the stored
        // list; when that changed, the rest is stored and text 31, 32 or 33 chosen. Example:
        // stored 1;2;3 and "3" from 3 leave 1;2 with text 31.
        ArrayList<String> list = new ArrayList<>();
        msg.getGroupMembers();
        String[] s = msg.getGroupMembers().split(";");
        for (String n : s) {
            if (!list.contains(n)) {
                list.add(n);
            }
        }

        ArrayList<String> newList = new ArrayList<>();

        newList.addAll(list);

        ArrayList<String> oldList = new ArrayList<>();
        String[] existing = DataHelper.getInstance(this).getGroupMemberNumbers(msg.getGroupId());
        if (existing != null) {
            for (String member : existing) {
                oldList.add(member);
            }
        }

        if (!DataHelper.getInstance(this).groupExists(msg.getGroupId())) {
            msg.getCallID();
            DataHelper.getInstance(this).createGroup(msg.getGroupId(), msg.getGroupName(), msg.getGroupMembers(), "", 0, msg.getGroupType(), msg.getE2E());
            sipProvider.subscribeGroup(msg.getGroupId(), msg.getE2E());
        }


        short deliveryStatus;
        if (MessageFragmentGroup.isOpen && msg.getGroupId().equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }


        if (newList.contains(UserSession.getUserNumber()) && DataHelper.getInstance(this).getGroupMemberCount(msg.getGroupId()) == 1) {

            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }

            String message = String.format(CallStatusText.getStatusText(29), displayName);

            // When the sender is the user, text 30 and a group_left broadcast.
            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                message = CallStatusText.getStatusText(30);
                notifyGroupLeft(msg.getGroupId());
            }
            DataHelper.getInstance(this).markGroupLeft(msg.getGroupId());

            DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), message, msg.getTimeStamp(), deliveryStatus);
            showNotification(displayName, message, msg.getGroupId());
            return;
        }

        boolean isUpdated = oldList.removeAll(newList);

        Log.i("removed", "Length: " + newList.size() + "Existing: " + oldList.size());

        if (isUpdated) {

            String message;
            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }
            String[] members2 = new String[oldList.size()];
            members2 = oldList.toArray(members2);

            String updated = String.join(";", members2);

            DataHelper.getInstance(this).updateGroupMember(msg.getGroupId(), updated);
            instance.broadcastGroupMembers(msg.getGroupId());


            // 31 when the sender removed only themselves, 32 when the user removed them, 33
            // otherwise.
            if (newList.size() == 1 && newList.get(0).equals(msg.getFromUser())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(31), displayName), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(31), displayName), msg.getGroupId());
            } else if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(32), NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()]))), msg.getTimeStamp(), deliveryStatus);
                message = String.format(CallStatusText.getStatusText(32), NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()])));
                showNotification(displayName, message, msg.getGroupId());
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(33), displayName, NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()]))), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(33), displayName, NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()]))), msg.getGroupId());
            }
        }
    }

    private void broadcastGroupMembers(String groupId) {
        sendMessageBroadcast("update_group_members", groupId);
    }

    public void notifyGroupLeft(String groupId) {
        AppLog.e("notifyNewGroupLeft " + groupId);
        sendMessageBroadcast("group_left", groupId);
    }

    public final void sendVideoAccept(int videoCodecID) {
        sendDialerBroadcast("video_accept", String.valueOf(videoCodecID));
    }

    public static void sendSeen(String calledNumber, String msgId, boolean isGroup) {
        // a received message with a burn timer starts it once seen
        Burner.scheduleBurnForNumbers(java.util.Collections.singletonList(msgId), instance);
        if (sipProvider != null) {
            Log.i("DialerService", "Got seen req from MessageFragment for: " + msgId);
            sipProvider.sendStatus(calledNumber, msgId, isGroup, Message.MessageType.IM_SEEN_SEND, Message.MessageStatus.IM_SEND_SEEN);
        }
    }

    public final void broadcastTyping(String msg, String groupID) {
        Intent typingIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        typingIntent.putExtra("typing_mesage", msg);
        typingIntent.putExtra("groupID", groupID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(typingIntent);
    }

    public final void setServerUrl(String ip) {
        String url = ip;
        // The upload, download, profile and country URLs are built by appending paths to the base.
        // Then the uploader starts and failed transfers are retried.
        if (TextUtils.isEmpty(ip) || ip.equals("null")) {
            url = preferences.getString("http_fallback_url", "http://203.0.113.20/teleport/");
            baseUrl = url;
        }
        ProfileImageHelper.uploadUrl = url + "/profilePictureHandler.do";
        ProfileImageHelper.attachmentUrl = url + "/api/downloadAttachment.jsp";
        ProfileImageHelper.profileUploadUrl = url + "/UploadDownloadFile.do";
        ProfileImageHelper.signupCountryUrl = url + "/api/signupPin.jsp?type=country";
        ProfileImageHelper.countryUrl = url + "/api/country.jsp";
        ImageUploader.start(this);
        showFileTransfers();
    }

    public final void broadcastSignupStatus(final String status) {
        Intent signupIntent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        signupIntent.putExtra("SIGNUP_STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(signupIntent);
        // On success, the same stores as in onSignupSuccess open, plus the draft store.
        if ("success".equalsIgnoreCase(status)) {
            AccountPrefs.initialize(getApplicationContext());
            DraftStore.getInstance(getApplicationContext());
            PrefsStore.init(getApplicationContext());
            AppDatabase.prepare(getApplicationContext());
            DataHelper.getInstance(getApplicationContext());
        }
    }

    public final void broadcastCallForwardingQuery(final String number) {
        Intent callForwardingQueryIntent = new Intent("CALL_FORWARDING_QUERY_ACTION");
        callForwardingQueryIntent.putExtra("call_forwarding_number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(callForwardingQueryIntent);
    }

    public final void broadcastCallForwardingAdd(final String number) {
        Intent callForwardingAddIntent = new Intent("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
        callForwardingAddIntent.putExtra("call_forwarding_number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(callForwardingAddIntent);
    }

    public final void broadcastCallForwardingDisable(final String status) {
        Intent callForwardingDisableIntent = new Intent("CALL_FORWARDING_DISABLE_ACTION");
        callForwardingDisableIntent.putExtra("call_forwarding_disable_status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(callForwardingDisableIntent);
    }

    public static String getLocalizedString(int callStatusText) {
        return CallStatusText.getStatusText(callStatusText);
    }

    public final void updateDeliveryStatus(String msgOrGroupId, short status, boolean isGroup) {
        // Group rows are updated here by caller id, and the messages URI is notified even when
        // nothing changed. Single rows go through updateCallerDeliveryStatus. Either way a burn is
        // scheduled for the id.
        if (isGroup) {
            DataHelper dataHelper = DataHelper.getInstance(this);
            try {
                ContentValues values = new ContentValues();
                values.put("deliverystatus", Short.valueOf(status));
                int update = dataHelper.writableDatabase.update("messages", values, "callerid = ?", new String[]{String.valueOf(msgOrGroupId)});
                dataHelper.appContext.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                if (update > 0) {
                    dataHelper.notifyDataChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DataHelper.getInstance(this).updateCallerDeliveryStatus(msgOrGroupId, status);
        }
        Burner.scheduleBurnForNumber(msgOrGroupId, this);
    }

    public final void markSeen(String msgOrGroupId, String groupId) {
        Log.e("seen_tester", groupId + " for call id and group id " + msgOrGroupId);
        // Both tables are marked seen for groupId, then the subscribers URI is notified.
        DataHelper.getInstance(this).markGroupMessageSeen(groupId);
        DataHelper.getInstance(this).markMessageSeen(groupId);
        getContentResolver().notifyChange(DataHelper.subscribersUri, null);
    }

    public final void broadcastCallSwitch(boolean isVideoCall) {
        Intent intent = new Intent("call_switch_action");
        intent.putExtra("is_video_call", isVideoCall);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Cleared by sendManualSubscription together with LAST_CONTACT.txt.
     */
    public static volatile List<String> lastContactList;
    public static volatile MyMultiMap<String, String> lastContactMap;
    public static boolean serviceActive;
    public static boolean serviceReady;
    public static boolean registrationPending;
    public static boolean reconnectPending;
    public static boolean callActive;
    public static boolean syncPending;
    public String pendingNumber;
    public ArrayList<String> outgoingCallList = new ArrayList<>();

    public volatile LatLng myLocation = null;

    /**
     * Tells the call screen whether the call connected by a local accept or by the peer's 200 OK;
     * the broadcast value is accept or 200ok.
     */
    public enum CallConnectedFrom {
        ACCEPT,
        M200OK
    }

    public final void showFileTransfers() {
        // Retries failed file messages when online and storage is granted. Each file name after
        // "[{#" must lie inside the received media folder; the row then goes to status 2 with the
        // file path, and the upload restarts.
        try {

            if (NumberFormatter.isOnline(this)) {
                if (PermissionHelper.StorageRequest.getInstance(this).isGranted()) {
                    List<MessageEntry> messages = DataHelper.getInstance().getFailedMessages();
                    MessageEntry entry;
                    boolean isFileMessage = false;
                    // The loop's update step notifies conversations after every entry, skipped
                    // ones included, since continue runs it too.
                    for (Iterator<MessageEntry> iterator = messages.iterator(); iterator.hasNext(); this.getContentResolver().notifyChange(DataHelper.conversationsUri, null)) {
                        entry = iterator.next();
                        isFileMessage = false;
                        if (entry.lookupKey.contains(",fileType")) {
                            isFileMessage = true;
                        }
                        String fileInfo = FileMessageParser.parse(entry.lookupKey);
                        String[] splittedKey = fileInfo.split("\\[\\{\\#");
                        String lastPortion = splittedKey[0];
                        if (splittedKey.length >= 2) {
                            lastPortion = splittedKey[1];
                        }
                        File file = new File(ProfileImageHelper.getReceivedMediaDirectory(), lastPortion);
                        // An IOException from this check ends the whole loop through the outer
                        // catch.
                        if (!isInsideDirectoryStrict(new File(ProfileImageHelper.getReceivedMediaDirectory(), "."), file)) {
                            continue;
                        }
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

    private static boolean isInsideDirectoryStrict(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    public final void notifyVideoStatus(String callID, int videoStatus) {
        Log.e("DialerService", "changeVideoStatus: number: " + callID + " videoEnabled: " + videoStatus);
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra("video_status_number", callID);
        intent.putExtra("video_status", videoStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void logVideoStatus(String callID, String toDownload) {
        Log.e("DialerService", "changeVideoStatus: number: " + callID + " callInfo: " + toDownload);
    }

    public final void broadcastCallConnected(CallConnectedFrom from, String callId) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");

        if (from == CallConnectedFrom.ACCEPT) {
            intent.putExtra("callConnectedFrom", "accept");
        } else {
            intent.putExtra("callConnectedFrom", "200ok");
        }

        intent.putExtra("callid", callId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    public static void updateMessageDelivery(String callerID, String from, long deliveryTime) {
        // Delivery time per message and recipient. The insert ignores a conflicting row and
        // returns -1; then only delivery_time of the existing row is updated. Screens are told
        // when either step returns something other than -1.
        Log.i("DialerService", "CallID: " + callerID + " number : " + from + " delivery time: " + deliveryTime);
        ContentValues values = new ContentValues();
        values.put("callerid", callerID);
        values.put("number", from);
        values.put("delivery_time", deliveryTime);
        long rowId = MessageStatusDb.writableDb.insertWithOnConflict("message_status_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Log.i("status", "CallID: " + callerID + " number : " + from + " delivery time: " + callerID + " rowAffected: " + rowId);
        if (rowId == -1) {
            values = new ContentValues();
            values.put("delivery_time", deliveryTime);
            rowId = MessageStatusDb.writableDb.updateWithOnConflict("message_status_table", values,
                    "callerid=? and number=?"
                    , new String[]{callerID, from}, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (rowId != -1) {
            LocalBroadcaster.broadcastAction("SEEN_DELIVERED_STATUS_UPDATED");
            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
        }
        Log.i("DialerService", "CallID: " + callerID + " number : " + from + " delivery time: " + deliveryTime + " rowid: " + rowId);
    }

    public final void postNotification(String from, String title, String body, long timestamp, String extra) {
        // Formats the time as HH:mm and posts the shared notification runnable.
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(timestamp));
        notificationRunnable.setNotificationData(from, title, body, time, extra);
        handler.post(notificationRunnable);
    }

    public static void resetCallPending() {
        SIPProvider.callPending = false;
    }

    // Looks up the current location when both location permissions are granted.
    public final void fetchMyLocation() {
        PermissionHelper.LocationPermissionChecker checker = PermissionHelper.LocationPermissionChecker.with(this);
        if (ContextCompat.checkSelfPermission(checker.context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(checker.context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // Keeps the position in myLocation, or null when the lookup returned none.
            LocationHelper.LocationListener listener = new LocationHelper.LocationListener() {
                @Override
                public final void onLocationReceived(Location location) {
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

    void broadcastStringArray(String key, String[] array) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, array);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Maps the SIP failure code and reason text to the dialog shown to the user.
    public final void showCallError(int reason, String description) {
        // The reason text is the value after text= up to the carriage return, at most 300 bytes.
        // It is read only when Reason: SIP appears after the first byte.
        ByteArray reasonBystr = new ByteArray(description);
        ByteArray errorReason = new ByteArray(300);
        int offset = reasonBystr.iTelStrstr("Reason: SIP");
        if (offset > 0) {
            reasonBystr.getStrValueUptoSlashR("text=", errorReason, 300);
        }


        // Known phrases override the code: Call Limit Exceeded gives 809, the limit dialog. An
        // otherwise unexplained 403 becomes 1000, the generic dialog that shows the reason text.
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
            if (reason == 403) {
                reason = 1000;
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Codes without a case, such as 500, show no dialog.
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

            default:
                break;
        }

    }

    public static boolean isValidNumber(String str) {
        // True when the number is in the block list.
        return BlockContactDb.isBlocked(str);
    }


    // Chooses between VoIP and call-through depending on the network and the user's settings.
    private void placeCall(String number, int callType, boolean isPaid) {
        try {
            // Any call state from INVITE through 200 OK counts as busy and shows the call limit
            // dialog instead.
            if (SIPProvider.callState != CallState.TRYING && SIPProvider.callState != CallState._180_RING
                    && SIPProvider.callState != CallState._183_PROGRESS && SIPProvider.callState != CallState._200_OK
                    && SIPProvider.callState != CallState.INCOMING && SIPProvider.callState != CallState.INVITE) {
                // Mobile data with use_mobile_data off: a toast on the handler thread and no call.
                if (NumberFormatter.isMobileDataConnected(this) && !preferences.getBoolean("use_mobile_data", true)) {
                    handler.post(new MobileDataToastRunnable(this));
                    return;
                }
                // A connected account with VoIP and without call-through calls over VoIP.
                if (NumberFormatter.isNetworkConnected(this) && !SIPProvider.getConfig().CALLTHROUGH && SIPProvider.getConfig().VOIP) {
                    makeVoipCall(number, callType, isPaid);
                    return;
                }
                if (SIPProvider.getConfig().CALLTHROUGH) {
                    // Because && binds tighter than ||, this reads (provider present and not
                    // registered) or no network. With no provider and a live network it falls through
                    // to the Wi-Fi and mobile preferences.
                    if (sipProvider != null && !SIPProvider.registered || !NumberFormatter.isNetworkConnected(this)) {
                        placeCallThrough(number);
                        return;
                    }
                    // The Wi-Fi and mobile choices default to VoIP when never set.
                    if (NumberFormatter.isWifiConnected(this) && preferences.getInt("wifion", com.az.teleport.R.id.wifi_on_voip)
                            == com.az.teleport.R.id.wifi_on_voip) {
                        makeVoipCall(number, callType, isPaid);
                        return;
                    }
                    if (NumberFormatter.isWifiConnected(this) && preferences.getInt("wifion", com.az.teleport.R.id.wifi_on_voip)
                            == com.az.teleport.R.id.wifi_on_call_through) {
                        placeCallThrough(number);
                        return;
                    }
                    if (NumberFormatter.isMobileDataConnected(this) && preferences.getInt("gon", com.az.teleport.R.id.g_on_voip)
                            == com.az.teleport.R.id.g_on_voip) {
                        makeVoipCall(number, callType, isPaid);
                        return;
                    }
                    if (NumberFormatter.isMobileDataConnected(this) && preferences.getInt("gon", com.az.teleport.R.id.g_on_voip)
                            == com.az.teleport.R.id.g_on_call_through) {
                        placeCallThrough(number);
                    }
                }
                // Other cases, such as a connected account with neither option, place nothing.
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


    private void openMessageScreen(String number) {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", formatNumberToCall(number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openSmsScreen(String number) {
        DebugLogger.logger.log("ds startsms");
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", formatNumberToCall(number));
        // KEY_SMS_SIGNAL opens the message screen in SMS mode.
        intent.putExtra("KEY_SMS_SIGNAL", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void refreshBalance() {
        updateBalance("", SIPProvider.BalanceSource.OTHERS);
        if (sipProvider != null) {
            sipProvider.sendBalanceQuery();
        }
    }







    private void startOutgoingCall(String number, String callId, boolean isVideo) {
        outgoingCallList.clear();
        new SendRequestThread(this, callId, number, isVideo).start();
        insertCallLog("outgoing", number, callId, isVideo);
    }

    private void startOutgoingCallWithCode(String number, String callId) {
        outgoingCallList.clear();
        new SendLocationThread(this, callId, number).start();
        insertCallLog("outgoing", number, callId, false);
    }


    private void postNumberUpdate(String number) {
        handler.post(new SendInfoRunnable(this, number));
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
            // Deleting the file makes the next LastContactLoadTask rebuild the list from the phone
            // book.
            File file = getFileStreamPath("LAST_CONTACT.txt");
            if (file.exists()) {
                file.delete();
            }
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
        com.elvalio.itelmobiledialer.xdatabase.SubscriberDb.SubscriberDeleter.deleteAllSubscribers();
        Log.w("DialerService", "Populating contact directory");
        // The directory is rebuilt only while registered: a running subscription manager
        // subscribes again first, then the directory is filled.
        if (DialerService.sipProvider != null && SIPProvider.registered) {
            SIPProvider provider = DialerService.sipProvider;
            if (provider.subscriptionManager != null && !provider.subscriptionManager.stopped && provider.subscriptionManager.running) {
                DialerService.sipProvider.subscribe();
            }
            DialerService.sipProvider.populateContactDirectory();
        }
    }




    private static void triggerStatusUpdate() {
        if (DialerService.sipProvider != null) {
            SIPProvider provider = DialerService.sipProvider;
            provider.publishPresence(DialerService.presenceStatus, UserSession.getPresenceNote());
        }
    }

    static void showOngoingCallNotification(DialerService service, String number, String direction, int callType) {
        // Foreground notification for a running call, only when logged in and ready for
        // notifications; all three branches open the AppRTC call screen. Outgoing type 101 reads
        // calling plus the name, other outgoing video calling plus the name. Otherwise it is
        // ongoing call or ongoing video call with a chronometer.
        AppSettings helper = AppSettings.getInstance(service);
        service.notificationHelper = helper;
        if (UserSession.isLoggedIn() && PrefsStore.getBoolean("USER_READY_FOR_NOTIFICATION", false)) {
            String contactName = ContactUtils.getContactName(helper.context, number);
            Bitmap bitmap = AvatarFiles.loadAvatar(helper.context, number);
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
            acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            acceptIntent.putExtra("app.intent.running_call", "accept");
            // Request codes 1006 and 1007 keep the two PendingIntents apart. Intents that differ
            // only in extras match the same PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
            // one with the other.
            PendingIntent acceptPending = PendingIntent.getActivity(helper.context, 1006, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            dismissIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            dismissIntent.putExtra("app.intent.running_call", "dismiss");
            PendingIntent dismissPending = PendingIntent.getActivity(helper.context, 1007, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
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
            builder.setVibrate(new long[]{0L}).setVisibility(NotificationCompat.VISIBILITY_SECRET);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory("call");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(helper.channelId);
            }
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(helper.title);
            style.bigText(helper.text);
            builder.setStyle(style);
            Notification notification = builder.build();
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            // The foreground state lasts until processCallEnd or processMissedCall calls
            // stopForeground.
            service.startForeground(40007, notification);
        }
    }

    static void showIncomingCallNotification(DialerService service, String number, int callType, Intent intent) {
        // Incoming-call notification, shown when logged in, ready, and both notification settings
        // on. Content, dismiss and accept use the shared incoming intent and clones of it with
        // app.intent.incoming_call. Request codes 0, 1005 and 1004 keep them apart, and heads-up
        // uses the high-priority channel with a full-screen intent.
        AppSettings helper = AppSettings.getInstance(service, intent);
        service.notificationHelper = helper;
        if (UserSession.isLoggedIn() && PrefsStore.getBoolean("USER_READY_FOR_NOTIFICATION", false)
                && PrefsStore.getBoolean("SHOW_NOTIFICATION", true)
                && PrefsStore.getBoolean("POPUP_NOTIFICATION", true)) {
            String contactName = ContactUtils.getContactName(helper.context, number);
            Bitmap bitmap = AvatarFiles.loadAvatar(helper.context, number);
            helper.setContent(contactName != null ? contactName : number,
                    ImageUtil.toRoundBitmap(bitmap == null ? helper.defaultAvatar : bitmap),
                    callType == 101 ? helper.context.getString(com.az.teleport.R.string.incoming_call)
                    : helper.context.getString(com.az.teleport.R.string.incoming_video_call));
            NotificationManager manager = helper.notificationManager;
            NotificationCompat.Builder builder = helper.createBuilder();
            AppSettings.incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentPending = PendingIntent.getActivity(helper.context, 0,
                    AppSettings.incomingCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent dismissIntent = (Intent) AppSettings.incomingCallIntent.clone();
            Intent acceptIntent = (Intent) AppSettings.incomingCallIntent.clone();
            dismissIntent.putExtra("app.intent.incoming_call", "dismiss");
            PendingIntent dismissPending = PendingIntent.getActivity(helper.context, 1005, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            acceptIntent.putExtra("app.intent.incoming_call", "accept");
            PendingIntent acceptPending = PendingIntent.getActivity(helper.context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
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
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            if (AppSettings.isHeadsUpEnabled()) {
                builder.setFullScreenIntent(contentPending, true);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory("call");
                builder.setChannelId(helper.highPriorityChannelId);
            } else {
                builder.setFullScreenIntent(contentPending, false);
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                builder.setCategory("call");
                builder.setChannelId(helper.channelId);
            }
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(helper.title);
            style.bigText(helper.text);
            builder.setStyle(style);
            Notification notification = builder.build();
            // Auto-cancel removes the notification when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(40006, notification);
        }
    }

    static void notifyProfilePictureChanged(DialerService service) {
        // The dashboard reloads profile pictures on this flag.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    public static String getVersion() {
        return "1.7.3";
    }

    public enum DialerVariant {SALAM, AZERCELL}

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
                        DirectorySearchContactSelectionFragment.searchResults.clear();
                        // The timeout task is stamped with the send time and started only after
                        // the packet is sent. If the send throws, no timeout thread runs. Its
                        // thread is set first: the answer can come before the send returns.
                        manager.missingPacketTask = manager.new MissingPacketRequestTask(System.currentTimeMillis());
                        manager.searchThread = new Thread(manager.missingPacketTask);
                        manager.searchContacts = new SearchContactUtil();
                        manager.searchPhoneNumber = query;
                        // The search packet must fit in 1000 bytes; buildSearchContactPacket
                        // returns the used length.
                        byte[] buffer = new byte[1000];
                        int length = SignupManager.buildSearchContactPacket(buffer, query);
                        DatagramPacket packet = new DatagramPacket(buffer, length);
                        packet.setSocketAddress(manager.sipProvider.serverAddress);
                        manager.sipProvider.sendPacket(packet);
                        manager.searchThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the background looper, and what selects the job. 1, 15 and 21 are server texts, 21
     * shown as an alert; 2 is call end, 3 missed call, 10 and 11 foreground and background, 13 the
     * profile session key, 14 call-through and 7 exit. 12 does nothing, and each job is dropped
     * while instance is null.
     */
    public static final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (instance != null) {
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

    /**
     * Runs on the handler thread with the fields last set. When the chat is open, its notification
     * is cancelled. Otherwise special bodies become fixed texts, and the notification for callId
     * is shown or updated.
     */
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
                if (message.contains("_:::*:::_")) {
                    message = message.substring(0, message.indexOf("_:::*:::_")) + "'";
                }
            }

            Log.w("NotificationTest", "Current Count: " + MessageNotifier.getInstance().notifications.size() + " call id:  " + callId);

            // A new call id, or none, adds a notification line; a known one only updates its text.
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
            // Shown once per call id. The popup also needs both the general and the chat's own
            // POPUP_NOTIFICATION setting on.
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

    /** Keeps the numbers subscribed to (contactNumbers) for LastContactLoadTask of the next start. */
    final void saveLastContacts() {
        try {
            ObjectOutputStream stream = new ObjectOutputStream(openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE));
            // Writes a snapshot copy, which loadLastContacts reads back as a List.
            stream.writeObject(new CopyOnWriteArrayList<>(contactNumbers));
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads on the AsyncTask pool; onPreExecute and onPostExecute add nothing.
     */
    final class LastContactLoadTask extends AsyncTask {
        private LastContactLoadTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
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
            // contactGroups is null while this runs. After 500 ms the saved list is read, and an
            // empty list is used when nothing usable is read and no list exists yet.
            if (isStopping) {
                return null;
            }
            isStopping = true;
            contactGroups = null;
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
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
                if (contactNumbers == null) {
                    contactNumbers = new CopyOnWriteArrayList<>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (contactNumbers == null) {
                    contactNumbers = new CopyOnWriteArrayList<>();
                    Log.w("DialerService", "lastContact loaded in exception. size: " + contactNumbers.size());
                }
            }
            contactGroups = ContactUtils.loadNumberMap(instance);
            // No list yet (the first start, or a manual subscription deleted it): the phone's
            // numbers of now are the ones to subscribe to, and are kept for the next start (not
            // an empty phone book, which a start without the contacts permission also reads).
            if (!service.getFileStreamPath("LAST_CONTACT.txt").exists() && !contactGroups.isEmpty()) {
                contactNumbers = new CopyOnWriteArrayList<>(contactGroups.keySet());
                saveLastContacts();
            }
            // registration may have come first; otherwise the provider subscribes once registered
            if (SIPProvider.registered) {
                createContactDirectory();
            }
            try {
                // Wakes one waiter on syncLock.
                synchronized (syncLock) {
                    syncLock.notify();
                }
            } catch (Exception e) {
            }

            isStopping = false;
            return null;
        }
    }

    /** Rows of the calls of this run, by call id, written to the call log when each call ends. */
    private final java.util.Map<String, ContactRecord> callRecords = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Starts the call log row of a call ("outgoing" or "incoming"); the row is written when the
     * call ends, with its duration, or at once for an outgoing call placed through the network.
     */
    final void insertCallLog(String type, String number, String callId, boolean isVideo) {
        // Type 1 for incoming, 3 otherwise. The row is keyed by call id, or by number when the id
        // is null, so a later row for the same key replaces the staged one.
        ContactRecord record = new ContactRecord();
        record.number = number;
        record.type = (short) ("incoming".equals(type) ? 1 : 3);
        record.date = System.currentTimeMillis();
        record.isVideoCall = isVideo;
        callRecords.put(callId == null ? number : callId, record);
    }

    /** Outgoing calls get their log row as they start; the call screen shows the call state. */
    void mesagefragmentHelper(String number, String direction, int callType) {
        // Uses the provider's current call; a row already staged for it is kept.
        String callId = SIPProvider.currentCall.callId;
        if (!callRecords.containsKey(callId)) {
            insertCallLog(direction, number, callId, callType == 1);
        }
    }

    /** An incoming call: its log row, and the incoming-call notification with the call screen. */
    void handleCallSyncrequest(String number, int callType, Intent callIntent) {
        // The call id comes from the call screen's intent.
        String callId = callIntent.getStringExtra("callid");
        insertCallLog("incoming", number, callId, callType == 1);
        showIncomingCallNotification(this, number, callType, callIntent);
    }

    /** Answered or placed call ended: its log row with the duration, and the call screen told. */
    public final void processCallEnd(String callId) {
        // Removed first, so a second end for the same id writes no second row but still updates
        // the screen.
        ContactRecord record = callRecords.remove(callId);
        if (record != null) {
            // Duration in whole seconds: a call staged 125,500 ms earlier logs 125.
            record.duration = (System.currentTimeMillis() - record.date) / 1000;
            // a recording of the call is played from its log row
            if (SIPProvider.currentCall.callId.equals(callId)) {
                record.recordFilePath = SIPProvider.currentCall.recordingPath;
                SIPProvider.currentCall.recordingPath = "";
            }
            DataHelper.getInstance(this).insertCallLog(record);
            showCallFinished(record.number, record.duration);
            // the call cost money: the switch's new figure replaces the shown one
            refreshBalance();
        }
        sendDialerBroadcast("display_status", getString(com.az.teleport.R.string.call_disconnected));
        stopForeground(true);
    }

    /**
     * After a call: with the balance used up, the prompt that offers a top-up; else the rating
     * prompt while the user has not turned it off ("rate_call_enabled"); else the call's duration.
     */
    private void showCallFinished(String number, long seconds) {
        // Only digits, dot and minus stay, so "-0.50 USD" gives "-0.50", which is 0 or less and
        // shows the low-balance dialog. Text that is not a number skips that check.
        String balance = UserSession.getBalance().replaceAll("[^0-9.\\-]", "");
        Intent intent = new Intent();
        if (balance.matches("-?\\d+(\\.\\d+)?") && Double.parseDouble(balance) <= 0) {
            intent.setClass(this, CallFinishedDialogLowBalance.class);
        } else if (preferences.getBoolean("rate_call_enabled", true)) {
            intent.setClass(this, RateCallActivity.class);
        } else {
            intent.setClass(this, CallFinishedDialog.class);
            // 125 seconds show as 02:05.
            intent.putExtra("show_duration", String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }
        intent.putExtra("number", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** An incoming call that hung up before it was answered: a missed-call row (and badge). */
    public final void processMissedCall(String number) {
        // A staged incoming row becomes type 2; without one, a new row with the number and the
        // current time is written.
        String callId = SIPProvider.currentCall.callId;
        ContactRecord record = callRecords.remove(callId);
        if (record == null) {
            record = new ContactRecord();
            record.number = number;
            record.date = System.currentTimeMillis();
        }
        record.type = 2;
        DataHelper.getInstance(this).insertCallLog(record);
        sendDialerBroadcast("display_status", getString(com.az.teleport.R.string.call_disconnected_from_other_side));
        stopForeground(true);
    }

    final void processForegroundStatus() {
        foreground = true;
    }

    final void processBackgroundStatus() {
        foreground = false;
    }

    final void processProfileSessionKey(String key) {
        preferences.edit().putString("profile_session_key", key).apply();
    }

    /** A server text for the user: shown on the dial pad's info line. */
    final void processMessage(String text, int kind, boolean alert) {
        // kind is not used.
        if (alert) {
            showAlertDialog(text);
        } else {
            updateInfo(text);
        }
    }

    /** Rejects the ringing call or hangs up the current one. */
    final void rejectCall() {
        // stopRinging(false) restores the audio mode from before ringing.
        stopRinging(false);
        if (sipProvider != null) {
            sipProvider.endCall(SIPProvider.currentCall.callId);
        }
        processCallEnd(SIPProvider.currentCall.callId);
    }

    /** Adds a call: the current calls go on hold and the new number is called. */
    final void addParticipant(String number) {
        // The new call's id is made first; the hold runnable and the call itself both run on the
        // executor.
        String callId = NumberFormatter.getCallIdPrefix() + UserSession.getUserNumber() + System.nanoTime();
        executor.execute(new HoldCallRunnable(this, callId, number));
        if (sipProvider != null) {
            executor.execute(() -> sipProvider.placeCall(callId, number, false, 0, true));
        }
    }

    /** Calls placed with the id the caller chose (the *new commands). */
    private void placeCallWithId(String number, String callId, boolean isPaid) {
        if (sipProvider != null) {
            executor.execute(() -> sipProvider.placeCall(callId, number, isPaid, 0, false));
        }
        startCall("outgoing", number, callId, isPaid);
    }

    private void placeVideoCallWithId(String number, String callId) {
        if (sipProvider != null) {
            executor.execute(() -> sipProvider.placeCall(callId, number, false, 1, false));
        }
        startVideoCall("outgoing", number, callId, "264");
    }

    /** Switches a call to video (1) or audio (0) and tells the peer. */
    private void audioToVideoCall(String number, String callId) {
        switchMedia(number, callId, 1);
    }

    private void videoToAudioCall(String number, String callId) {
        switchMedia(number, callId, 0);
    }

    private void switchMedia(String number, String callId, int callType) {
        // The local session's type changes first. Then the peer is told from the executor and the
        // screen under video_status_callid.
        CallSession session = SessionRegistry.getInstance(sipProvider).find(callId);
        if (session != null) {
            session.rtp.callType = callType;
        }
        if (sipProvider != null) {
            executor.execute(() -> sipProvider.sendCallSwitchUpdate(getUserNumber(), number, callId, callType));
        }
        broadcastStringArray("video_status_callid", new String[]{callId, String.valueOf(callType)});
    }

}
