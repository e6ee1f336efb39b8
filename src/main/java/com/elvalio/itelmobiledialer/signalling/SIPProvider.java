package com.elvalio.itelmobiledialer.signalling;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.processor.SignupManager;
import com.elvalio.itelmobiledialer.processor.SmsHandler;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signalling engine of the dialer: one UDP socket to the switch carries SIP (REGISTER with
 * digest login, PUBLISH/SUBSCRIBE/NOTIFY presence, MESSAGE, INFO for call forwarding, balance and
 * rate) and the app's own binary packets (sign-up, PIN, search, block, key and SMS), which it
 * hands to SignupManager and SmsHandler. DialerService creates it once (getInstance) and starts it.
 *
 * Binary packets begin with a 0 or 1 byte (message type high byte), SIP text with a capital
 * letter, which is how the receive loop tells them apart.
 */
public class SIPProvider {

    private static final String TAG = "SIPProvider";

    public static boolean DEBUG = false;

    public static final int CALL_FORWARDING_QUERY = 1;
    public static final int CALL_FORWARDING_ADD_OR_CHANGE = 2;
    public static final int CALL_FORWARDING_DISABLE = 3;

    /** Where a balance figure came from; DialerService.updateBalance accepts these three. */
    public enum BalanceSource {BALANCE_SERVER, OTHERS, ITEL_SWITCH}

    public static volatile CallState callState = CallState.INITIATING;
    public static volatile boolean started;
    public static volatile boolean registered;
    public static volatile boolean authenticated;
    public static volatile boolean tlsActive;
    public static volatile boolean isPresence;
    public static volatile boolean isLoggedIn;
    public static volatile boolean isConnected;
    public static volatile boolean registerStarted;
    public static volatile boolean callActive;
    public static volatile boolean callPending;
    public static volatile boolean autoRegister = true;
    public static volatile boolean voipReady;
    public static volatile boolean sendingEnabled = true;
    public static volatile boolean rateQueryEnabled = true;
    public static volatile boolean recordingEnabled;
    public static volatile boolean gsmCallActive;
    public static String recordingFilePath = "";
    public static final CurrentCall currentCall = new CurrentCall();

    private static StunInfo config;
    private static volatile SIPProvider instance;
    private static final Random random = new Random();

    /** The call that recording and the call screen refer to. */
    public static final class CurrentCall {
        public String callId = "";
        public String recordingPath = "";
    }

    /** The login name and password that REGISTER answers a digest challenge with. */
    public static final class Credentials {
        String username = "";
        String password = "";

        public String getUsername() {
            return username;
        }
    }

    /** Whether subscribing is stopped by the user or under way. */
    public static final class SubscriptionManager {
        public volatile boolean stopped;
        public volatile boolean running;
    }

    /** Whether the user shows as online; changeStatus sets it, registration reads it. */
    public static final class Presence {
        volatile boolean online = true;

        public boolean isOnline() {
            return online;
        }
    }

    public DialerService service;
    public Context context;
    public DatagramSocket socket;
    /** SMS and IM history packets use the signalling socket, so their replies reach the loop. */
    public DatagramSocket smsSocket;
    public SocketAddress serverAddress;
    public SocketAddress smsServerAddress;
    public SocketAddress imServerAddress;
    public ByteArray userName = new ByteArray();
    public ByteArray displayName = new ByteArray();
    public ByteArray tokenValue = new ByteArray();
    public ByteArray nonce;
    public String imei = "";
    public String userAgent = "Dialer/" + getVersion();
    public String localTag = "";
    public String callIdPrefix = "";
    public String localAddress = "127.0.0.1";
    public int localPort;
    public int sipPort;
    public String sessionName = "Dialer";
    public int cseq = 1;
    public int typingCSeq = 1;
    public int wakeUpCSeq = 1;
    public int callForwardingCSeq = 1;
    public long lastTypingTime;
    public String callForwardingCallId;
    public HashMap<String, String> callForwardingResults = new HashMap<>();
    public int callForwardingState;
    public volatile boolean initialized;
    public int retryCount;
    public volatile boolean loginCancelled;
    public final Credentials credentials = new Credentials();
    public final Presence userSession = new Presence();
    public final SubscriptionManager subscriptionManager = new SubscriptionManager();
    public InCallRetransmissionThread retransmissionThread;
    public SmsHandler smsHandler;
    public SignupManager signupManager;
    /** Sends files to peers one after another (enqueue(number, path)). */
    public final com.elvalio.itelmobiledialer.filesender.FileSenderQueue fileSender = new com.elvalio.itelmobiledialer.filesender.FileSenderQueue(this);
    public final com.elvalio.itelmobiledialer.filesender.FileReceiverQueue fileReceiver = new com.elvalio.itelmobiledialer.filesender.FileReceiverQueue(this);
    /** Last presence status heard for each number (from NOTIFY). */
    public final Map<String, String> presence = new ConcurrentHashMap<>();

    /** Sends REGISTER with the stored login; the reply is reported as the sign-up status. */
    public final Runnable loginTask = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
            setCredentials(prefs.getString("username", ""), prefs.getString("TEMP_PIN", ""));
            loginPending = true;
            registerCallId = null;
            sendRegistration(60);
        }
    };

    /** Registration answer timeout, and how many REGISTER sends go out before giving up. */
    static final long REGISTER_TIMEOUT_MS = 2000;
    static final int REGISTER_SENDS = 3;

    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean loginPending;
    private Thread receiver;
    private Thread registrationTimer;
    private String registerCallId;
    private int registerExpires = 60;
    private String realm;
    private String challengeNonce;
    private String answeredNonce;
    private final Map<String, String> pendingMessages = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pendingGroupFlags = new ConcurrentHashMap<>();
    private final Map<String, String> pendingQueries = new ConcurrentHashMap<>();

    private SIPProvider(DialerService service) {
        this.service = service;
        this.context = service;
        getConfig().load(service.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE));
        SharedPreferences prefs = service.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        setCredentials(prefs.getString("username", ""), prefs.getString("password", ""));
        localTag = randomDigits(8);
        callIdPrefix = randomDigits(6);
        smsHandler = new SmsHandler(this);
        signupManager = new SignupManager(this, service);
        retransmissionThread = new InCallRetransmissionThread(this);
    }

    /** The one provider of the process, created by the service that owns it. */
    public static synchronized SIPProvider getInstance(DialerService service) {
        if (instance == null || instance.service != service) {
            instance = new SIPProvider(service);
        }
        return instance;
    }

    /** The provider made by the service, or null before the service made one. */
    public static SIPProvider getInstance() {
        return instance;
    }

    public static synchronized StunInfo getConfig() {
        if (config == null) {
            config = new StunInfo();
        }
        return config;
    }

    public static String getVersion() {
        return DialerService.getVersion();
    }

    /** Appends random digits, making branches, tags and Call-IDs unique. */
    public static void appendRandom(ByteArray target) {
        target.append(randomDigits(8));
    }

    /** Appends the switch host:port, the domain of every SIP URI the app writes. */
    public static void appendDomain(ByteArray target) {
        target.append(getConfig().SWITCH_IP).append(":").append(String.valueOf(getConfig().SWITCH_PORT));
    }

    public static void stopRecording() {
        recordingEnabled = false;
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    void setCredentials(String user, String password) {
        credentials.username = user == null ? "" : user;
        credentials.password = password == null ? "" : password;
        userName = new ByteArray(credentials.username);
        displayName = new ByteArray(credentials.username);
    }

    /** Opens the socket, starts the receive loop and, with a stored login, registers. */
    public synchronized void start() {
        if (running) {
            return;
        }
        try {
            openSocket();
        } catch (IOException e) {
            Log.e(TAG, "cannot open signalling socket: " + e);
            return;
        }
        running = true;
        started = true;
        initialized = true;
        receiver = new Thread(this::receiveLoop, "SIPProvider-receive");
        receiver.setDaemon(true);
        receiver.start();
        if (!retransmissionThread.isAlive()) {
            retransmissionThread.start();
        }
        if (autoRegister && credentials.username.length() > 0 && credentials.password.length() > 0) {
            sendRegistration(60);
        }
    }

    private void openSocket() throws IOException {
        StunInfo c = getConfig();
        serverAddress = new InetSocketAddress(c.SWITCH_IP, c.SWITCH_PORT);
        smsServerAddress = serverAddress;
        imServerAddress = serverAddress;
        DatagramSocket s = new DatagramSocket();
        try {
            s.connect(serverAddress);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        localAddress = s.getLocalAddress().getHostAddress();
        s.disconnect();
        localPort = s.getLocalPort();
        sipPort = localPort;
        socket = s;
        smsSocket = s;
        isConnected = true;
    }

    /** Closes the socket; with true, registration is removed first (REGISTER expires 0). */
    public synchronized void stop(boolean unregister) {
        if (!running) {
            return;
        }
        if (unregister && registered) {
            sendRegistration(0);
        }
        running = false;
        started = false;
        initialized = false;
        registered = false;
        isConnected = false;
        // the status published goes with the provider: a wake push signs in again
        isPresence = false;
        cancelRegistrationTimer();
        retransmissionThread.close();
        retransmissionThread = new InCallRetransmissionThread(this);
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void disconnect() {
        stop(false);
    }

    public void closeConnection() {
        stop(true);
    }

    /** Rebuilds the socket after a network change; mode is kept for the callers' form. */
    public synchronized void resetSockets(int mode) {
        if (!running) {
            return;
        }
        DatagramSocket old = socket;
        try {
            openSocket();
        } catch (IOException e) {
            Log.e(TAG, "socket reset failed: " + e);
            return;
        }
        if (old != null) {
            old.close();
        }
        receiver = new Thread(this::receiveLoop, "SIPProvider-receive");
        receiver.setDaemon(true);
        receiver.start();
    }

    public boolean hasActiveCall() {
        return callActive;
    }

    /** Calls ride on RtpSession; after a socket reset the next REGISTER refreshes the contact. */
    public void restartActiveCall() {
        if (callActive) {
            sendRegistration(registerExpires);
        }
    }

    /** TLS and TCP transports are not offered by this build: signalling stays on UDP. */
    public void switchToTls(boolean enable) {
        tlsActive = false;
    }

    public void switchToTcp(boolean enable) {
        tlsActive = false;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        StunInfo c = getConfig();
        return c.SWITCH_IP == null || c.SWITCH_IP.length() == 0 || c.SWITCH_PORT <= 0 || c.SWITCH_PORT > 65535;
    }

    // ---- registration -------------------------------------------------------------------

    /** Sends REGISTER; with a nonce from a 401 challenge it carries the digest answer. */
    public void sendRegistration(int expires) {
        if (!running || socket == null) {
            return;
        }
        registerExpires = expires;
        registerStarted = true;
        if (registerCallId == null) {
            registerCallId = callIdPrefix + randomDigits(10) + "@" + localAddress;
        }
        String uri = "sip:" + domain();
        StringBuilder m = new StringBuilder();
        m.append("REGISTER ").append(uri).append(" SIP/2.0\r\n");
        appendCommon(m, registerCallId, cseq++, "REGISTER", credentials.username, credentials.username, localTag);
        m.append("Contact: <sip:").append(credentials.username).append('@').append(localAddress).append(':')
                .append(localPort).append(">\r\n");
        m.append("Expires: ").append(expires).append("\r\n");
        if (challengeNonce != null) {
            answeredNonce = challengeNonce;
            m.append("Authorization: Digest username=\"").append(credentials.username).append("\", realm=\"")
                    .append(realm).append("\", nonce=\"").append(challengeNonce).append("\", uri=\"").append(uri)
                    .append("\", response=\"").append(digestResponse("REGISTER", uri)).append("\"\r\n");
        }
        m.append("Content-Length: 0\r\n\r\n");
        send(m.toString());
        armRegistrationTimer(REGISTER_SENDS - 1);
    }

    /** RFC 2617 digest without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
    String digestResponse(String method, String uri) {
        String ha1 = md5(credentials.username + ":" + realm + ":" + credentials.password);
        String ha2 = md5(method + ":" + uri);
        return md5(ha1 + ":" + challengeNonce + ":" + ha2);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Resends REGISTER while unanswered; after the last send the login fails as timed out. */
    private synchronized void armRegistrationTimer(final int resendsLeft) {
        cancelRegistrationTimer();
        final String callId = registerCallId;
        registrationTimer = new Thread(() -> {
            try {
                Thread.sleep(REGISTER_TIMEOUT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!running || callId == null || !callId.equals(registerCallId)) {
                return;
            }
            if (resendsLeft > 0) {
                retryCount++;
                sendRegistrationRetry(resendsLeft - 1);
            } else {
                registered = false;
                onLoginResult(false, "timeout");
            }
        }, "SIPProvider-register-timer");
        registrationTimer.setDaemon(true);
        registrationTimer.start();
    }

    private void sendRegistrationRetry(int resendsLeft) {
        sendRegistration(registerExpires);
        armRegistrationTimer(resendsLeft);
    }

    private synchronized void cancelRegistrationTimer() {
        if (registrationTimer != null && registrationTimer != Thread.currentThread()) {
            registrationTimer.interrupt();
        }
        registrationTimer = null;
    }

    private void onLoginResult(boolean success, String reason) {
        if (!loginPending) {
            return;
        }
        loginPending = false;
        if (loginCancelled) {
            return;
        }
        if (success) {
            service.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit()
                    .putString("password", credentials.password).apply();
            service.onSignupSuccess();
        } else {
            service.onSignupFailed(reason);
        }
    }

    /**
     * Registers with the normal expiry after a PIN verification: SignupManager has stored the
     * password it got as TEMP_PIN, and the account is the login name or the user's number.
     */
    public void startRegistration() {
        SharedPreferences prefs = context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        String user = prefs.getString("username", "");
        setCredentials(user.length() > 0 ? user : DialerService.getUserNumber(),
                prefs.getString("TEMP_PIN", credentials.password));
        paused = false;
        registerCallId = null;
        sendRegistration(60);
    }

    public void stopRegistration() {
        paused = true;
        cancelRegistrationTimer();
    }

    public boolean isRegistrationPaused() {
        return paused;
    }

    public boolean isReadyToResume() {
        return running && credentials.password.length() > 0;
    }

    public void resumeRegistration() {
        paused = false;
        sendRegistration(60);
    }

    /** Registers again now (after a push or contacts change). */
    public void resetLoginTimer(int expires) {
        if (!paused) {
            sendRegistration(expires);
        }
    }

    /** Registers again now unless registration is paused. */
    public void scheduleRegistration(int expires) {
        resetLoginTimer(expires);
    }

    // ---- presence and messages ----------------------------------------------------------

    /** PUBLISH of the user's own status; the switch tells subscribers with NOTIFY. */
    public void publishPresence(String status, String note) {
        String uri = "sip:" + credentials.username + "@" + domain();
        String body = status + "\r\n" + (note == null ? "" : note);
        StringBuilder m = new StringBuilder();
        m.append("PUBLISH ").append(uri).append(" SIP/2.0\r\n");
        appendCommon(m, newCallId(), cseq++, "PUBLISH", credentials.username, credentials.username, localTag);
        m.append("Event: presence\r\nExpires: 3600\r\nContent-Type: text/plain\r\n");
        appendBody(m, body);
        send(m.toString());
        isPresence = true;
    }

    public void changeStatus(String status, String text) {
        userSession.online = !"offline".equalsIgnoreCase(status);
        publishPresence(status, text);
    }

    /** SUBSCRIBE to a contact's presence; the switch answers with a NOTIFY of its status. */
    public void sendSubscribe(String number, int expires, int sequence, String callId) {
        String uri = "sip:" + number + "@" + domain();
        StringBuilder m = new StringBuilder();
        m.append("SUBSCRIBE ").append(uri).append(" SIP/2.0\r\n");
        appendCommon(m, callId, sequence, "SUBSCRIBE", credentials.username, number, localTag);
        m.append("Event: presence\r\nExpires: ").append(expires == 0 ? 3600 : expires).append("\r\n");
        m.append("Content-Length: 0\r\n\r\n");
        send(m.toString());
    }

    /** Subscribes to every contact of the phone book (DialerService.contactNumbers). */
    public void subscribe() {
        subscriptionManager.running = true;
        try {
            for (String number : contacts()) {
                sendSubscribe(number, 3600, cseq++, newCallId());
            }
        } finally {
            subscriptionManager.running = false;
        }
    }

    /** Subscribes to the contacts whose presence has not been heard yet. */
    public void populateContactDirectory() {
        for (String number : contacts()) {
            // as written in the phone book; the switch knows its users by the processed number
            number = com.elvalio.itelmobiledialer.util.NumberFormatter.normalizeNumber(number);
            if (!presence.containsKey(number) && com.elvalio.itelmobiledialer.util.NumberFormatter.isValidNumber(number)) {
                sendSubscribe(number, 3600, cseq++, newCallId());
            }
        }
    }

    private static java.util.List<String> contacts() {
        java.util.List<String> numbers = DialerService.contactNumbers;
        return numbers == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(numbers);
    }

    /**
     * MESSAGE to one user or a group; its 200 reply is the delivery report (status 200 on the row).
     * The sender's own row is stored through DialerService.saveMessage (for a group it also gets
     * the group's eligibility count). A text longer than one part goes out as parts of
     * PART_LENGTH chars, each with X-Part "i/n" and the same X-Time, which the receiver's
     * MultiPartMessages joins.
     */
    public void sendMessage(String to, String text, boolean isGroup, int type, String msgHash) {
        sendMessage(to, text, isGroup, type, msgHash, -1L);
    }

    /** The same with a burn timer in seconds (-1 none), which both the sender's row and the copies carry. */
    public void sendMessage(String to, String text, boolean isGroup, int type, String msgHash, long burn) {
        com.elvalio.itelmobiledialer.newMessaging.Message sent = sentRow(to, isGroup, msgHash, burn);
        service.saveMessage(sent, text);
        // with end-to-end encryption on (type 1), a text to a buddy whose keys are known goes out
        // sealed with them and marked X-E2E; the sender's row keeps the plain text
        DataHelper data = DataHelper.getInstance(service);
        String e2e = type == 1 && !isGroup && data.hasBuddyKeys(to) ? "1" : null;
        if (e2e != null) {
            // getBuddyKeys hands the seed in buddyPublicKey and the public key in number
            com.elvalio.itelmobiledialer.e2eencryption.KeyInfo keys = data.getBuddyKeys(to);
            try {
                text = new String(com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption.encrypt(
                        text.getBytes(StandardCharsets.UTF_8), keys.buddyPublicKey, keys.number), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (int start = 0; start < text.length() || parts.isEmpty(); ) {
            int end = Math.min(text.length(), start + PART_LENGTH);
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            parts.add(text.substring(start, end));
            start = end;
        }
        for (int i = 0; i < parts.size(); i++) {
            sendIm(to, parts.get(i), isGroup, type, i == 0 ? sent.callID : newCallId(), headers("E2E", e2e, "Burn", burn > 0 ? String.valueOf(burn) : null,
                    "Part", parts.size() == 1 ? null : (i + 1) + "/" + parts.size(), "Time", parts.size() == 1 ? null : String.valueOf(sent.timeStamp)));
        }
    }

    /** The sender's own row of a message going out under msgHash (a new call id when empty). */
    private com.elvalio.itelmobiledialer.newMessaging.Message sentRow(String to, boolean isGroup, String msgHash, long burn) {
        com.elvalio.itelmobiledialer.newMessaging.Message sent = new com.elvalio.itelmobiledialer.newMessaging.Message();
        sent.callID = msgHash == null || msgHash.length() == 0 ? newCallId() : msgHash;
        sent.ocid = sent.callID;
        sent.user = isGroup ? credentials.username : to;
        sent.groupId = isGroup ? to : "";
        sent.timeStamp = System.currentTimeMillis();
        sent.burnTimerMillis = burn > 0 ? burn * 1000 : -1;
        return sent;
    }

    /**
     * The sender's row of a quote or a file link, stored as sendMessage stores a text's; its call
     * id is the one the message goes out with. A file link's row keeps the local file of the
     * upload's row (by its caller id, or by the time it was made at), which DialerService deletes
     * once the provider has the message: so it gets a call id of its own.
     */
    private String keepSent(String to, String text, boolean isGroup, String msgHash, ByteArray quote, String quoteFrom,
                            String qcid, long burn, String upload, long uploadTime) {
        com.elvalio.itelmobiledialer.newMessaging.Message sent = sentRow(to, isGroup, upload == null ? msgHash : null, burn);
        sent.orgmessage = quote == null ? new ByteArray() : quote;
        sent.msgOriginator = quoteFrom == null ? "" : quoteFrom;
        sent.qcid = qcid == null ? "" : qcid;
        if (upload != null) {
            try (android.database.Cursor c = DataHelper.getInstance(service).readableDatabase.rawQuery("select filepath from messages"
                    + " where callerid = ? or (date = ? and messagecontent like 'senderSendFILESender:%')",
                    new String[]{upload, String.valueOf(uploadTime)})) {
                sent.filePath = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
            }
        }
        service.saveMessage(sent, text);
        return sent.callID;
    }

    /** The longest text one MESSAGE carries; MultiPartMessages sizes its join for parts of 1024. */
    static final int PART_LENGTH = 1024;
    /** Parts of long messages received, until all of a message's parts are in. */
    private final com.elvalio.itelmobiledialer.newMessaging.MultiPartMessages multiPartMessages =
            new com.elvalio.itelmobiledialer.newMessaging.MultiPartMessages();

    /**
     * Every instant message goes out as one MESSAGE: the text is the body and what the message
     * is about (quote, edit, file link, group request) rides in X- headers, so the other side can
     * store it as the sender did.
     */
    private void sendIm(String to, String text, boolean isGroup, int type, String msgHash, Map<String, String> extra) {
        String callId = msgHash == null || msgHash.length() == 0 ? newCallId() : msgHash;
        pendingMessages.put(callId, to);
        pendingGroupFlags.put(callId, isGroup);
        String uri = "sip:" + to + "@" + domain();
        StringBuilder m = new StringBuilder();
        m.append("MESSAGE ").append(uri).append(" SIP/2.0\r\n");
        appendCommon(m, callId, cseq++, "MESSAGE", credentials.username, to, localTag);
        m.append("Content-Type: text/plain\r\nX-Message-Type: ").append(type).append("\r\n");
        if (isGroup) {
            m.append("X-Group: 1\r\n");
        }
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                if (e.getValue() != null) {
                    m.append("X-").append(e.getKey()).append(": ").append(e.getValue().replace("\r", " ").replace("\n", " ")).append("\r\n");
                }
            }
        }
        appendBody(m, text);
        // over UDP a request is sent again until answered (RFC 3261 17.1.2), so a message sent
        // while the switch is briefly unreachable still arrives once it is back
        retransmissionThread.startRetransmission(callId, new ByteArray(m.toString().getBytes(StandardCharsets.UTF_8)),
                InCallRetransmissionThread.State.MESSAGE);
    }

    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String text(ByteArray b) {
        return b == null ? null : b.toString();
    }

    /** A reply quoting another message: the quoted text, its sender and its id travel along. */
    public void sendQuotedMessage(String to, String text, boolean isGroup, int type, ByteArray quote, String quoteFrom,
                                  String qcid, String ocid, String msgHash) {
        msgHash = keepSent(to, text, isGroup, msgHash, quote, quoteFrom, qcid, -1, null, 0);
        sendIm(to, text, isGroup, type, msgHash, headers("Quote", text(quote), "Quote-From", quoteFrom, "Qcid", qcid, "Ocid", ocid));
    }

    /** A file link quoting another message; burn is the self-destruct time in seconds. */
    public void sendQuotedMessage(String to, String text, boolean isGroup, String fileUrl, int type, ByteArray quote,
                                  String quoteFrom, String qcid, String ocid, long burn) {
        String id = keepSent(to, text, isGroup, null, quote, quoteFrom, qcid, burn, "", 0);
        sendIm(to, text, isGroup, type, id, headers("File-Url", fileUrl, "Quote", text(quote), "Quote-From", quoteFrom,
                "Qcid", qcid, "Ocid", ocid, "Burn", String.valueOf(burn)));
    }

    /** A new text for a message sent before: ocid names it, editCount counts the edits. */
    public void editMessage(String to, String text, String ocid, long time, int editCount, boolean isGroup, int type,
                            ByteArray quote, String msgHash) {
        sendIm(to, text, isGroup, type, msgHash, headers("Ocid", ocid, "Edit-Count", String.valueOf(editCount),
                "Time", String.valueOf(time), "Quote", text(quote)));
        keepEdit(ocid, text, editCount);
    }

    /** The sender's own row of an edited message takes the new text and edit count. */
    private void keepEdit(String ocid, String text, int editCount) {
        ContentValues values = new ContentValues();
        values.put("messagecontent", text);
        values.put("editcount", editCount);
        DataHelper data = DataHelper.getInstance(service);
        if (data.writableDatabase.update("messages", values, "callerid = ? and messagetype = 0", new String[]{ocid}) > 0) {
            data.notifyDataChanged();
            service.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        }
    }

    /** An edit of a message that quotes another. */
    public void editQuotedMessage(String to, String text, String ocid, long time, int editCount, boolean isGroup, int type,
                                  ByteArray quote, String quoteFrom, String qcid, String extra, ByteArray original, String msgHash) {
        sendIm(to, text, isGroup, type, msgHash, headers("Ocid", ocid, "Edit-Count", String.valueOf(editCount),
                "Time", String.valueOf(time), "Quote", text(quote), "Quote-From", quoteFrom, "Qcid", qcid));
        keepEdit(ocid, text, editCount);
    }

    /** A file link; the file itself is on the file server at fileUrl. */
    public void sendFileMessage(String to, String text, boolean isGroup, String fileUrl, int type, long time, long burn) {
        String id = keepSent(to, text, isGroup, null, null, null, null, burn, "", time);
        sendIm(to, text, isGroup, type, id, headers("File-Url", fileUrl, "Time", String.valueOf(time), "Burn", String.valueOf(burn)));
    }

    /** A file link of a given kind (voice, picture...) for the stored message callerId. */
    public void sendTypedFileMessage(String to, String text, String callerId, long time, int messageType, boolean isGroup,
                                     int type, String fileUrl, long burn) {
        String id = keepSent(to, text, isGroup, null, null, null, null, burn, callerId, time);
        sendIm(to, text, isGroup, type, id, headers("File-Url", fileUrl, "Kind", String.valueOf(messageType),
                "Time", String.valueOf(time), "Burn", String.valueOf(burn)));
    }

    /** A file link of a given kind that quotes another message. */
    public void sendQuotedFileMessage(String to, String text, String callerId, long time, int messageType, boolean isGroup,
                                      int type, ByteArray quote, String quoteFrom, String qcid, String ocid, String fileUrl, long burn) {
        String id = keepSent(to, text, isGroup, null, quote, quoteFrom, qcid, burn, callerId, time);
        sendIm(to, text, isGroup, type, id, headers("File-Url", fileUrl, "Kind", String.valueOf(messageType),
                "Time", String.valueOf(time), "Burn", String.valueOf(burn), "Quote", text(quote), "Quote-From", quoteFrom,
                "Qcid", qcid, "Ocid", ocid));
    }

    /** Creates a group, renames it or adds members: the switch hands it on to every member. */
    public void sendGroupRequest(String to, String groupName, String groupId, String members, String version, int e2e,
                                 com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus status,
                                 com.elvalio.itelmobiledialer.newMessaging.Message.MessageType kind) {
        sendIm(to, groupName, true, 0, null, headers("Group-Id", groupId, "Group-Name", groupName, "Group-Members", members,
                "Group-Version", version, "E2E", String.valueOf(e2e), "Status", status.name(), "Request", kind.name()));
    }

    /** Takes a member out of a group (the user themself when leaving). */
    public void removeGroupMember(String groupId, String member, String version, int e2e) {
        sendIm(groupId, member, true, 0, null, headers("Group-Id", groupId, "Group-Members", member, "Group-Version", version,
                "E2E", String.valueOf(e2e), "Status", "IM_GROUP_UPDATE_REMOVE", "Request", "IM_GROUP_UPDATE_SEND"));
    }

    /** Asks the switch for a group's name and members. */
    public void queryGroupInfo(String groupId, int e2e) {
        sendIm(groupId, "", true, 0, null, headers("Group-Id", groupId, "E2E", String.valueOf(e2e), "Request", "IM_GROUP_INFO"));
    }

    /** Joins the group's message stream. */
    public void subscribeGroup(String groupId, int e2e) {
        sendIm(groupId, "", true, 0, null, headers("Group-Id", groupId, "E2E", String.valueOf(e2e), "Request", "IM_GROUP_SUBSCRIBE_SEND"));
    }

    /** Tells the group which encryption mode it now uses. */
    public void updateGroupKey(String groupId, int e2e) {
        sendIm(groupId, "", true, 0, null, headers("Group-Id", groupId, "E2E", String.valueOf(e2e), "Request", "IM_GROUP_KEY"));
    }

    /** A status report on a message, such as "seen". */
    public void sendStatus(String to, String msgId, boolean isGroup,
                           com.elvalio.itelmobiledialer.newMessaging.Message.MessageType kind,
                           com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus status) {
        sendIm(to, msgId, isGroup, 0, null, headers("Ocid", msgId, "Status", status.name(), "Request", kind.name()));
    }

    /** INFO asking the switch for the caller's balance; the 200 body is the balance. */
    public void sendBalanceQuery() {
        sendQuery("balance", null);
    }

    /** INFO asking the rate to a number; the 200 body is shown as the rate. */
    public void requestRateDuration(String number) {
        sendQuery("rate", number);
    }

    private void sendQuery(String what, String number) {
        String callId = newCallId();
        pendingQueries.put(callId, what);
        StringBuilder m = new StringBuilder();
        m.append("INFO sip:").append(domain()).append(" SIP/2.0\r\n");
        appendCommon(m, callId, cseq++, "INFO", credentials.username, credentials.username, localTag);
        m.append("X-Query: ").append(what).append("\r\n");
        if (number != null) {
            m.append("X-Number: ").append(number).append("\r\n");
        }
        m.append("Content-Length: 0\r\n\r\n");
        send(m.toString());
    }


    // ---- calls --------------------------------------------------------------------------

    public java.io.File recordingFile;
    public java.io.OutputStream recordingStream;

    /**
     * Places a call: a session with its RTP socket, then an INVITE with its SDP offer to the
     * switch, which routes it to the callee. The replies move the call state (180 ringing, 200
     * connected, 4xx-6xx the call error dialog).
     */
    public void placeCall(String callId, String number, boolean isPaid, int callType, boolean isConference) {
        CallSession session = SessionRegistry.getInstance(this).getOrCreate(callId);
        session.rtp.callType = callType;
        session.callType = callType;
        session.buffer.reset();
        session.buffer.append(number);
        session.fromHeader.reset();
        session.fromHeader.append(localTag);
        session.state = CallState.INVITE;
        callState = CallState.INVITE;
        callPending = true;
        currentCall.callId = callId;
        ByteArray sdp = new ByteArray(1000);
        session.rtp.writeSdp(sdp, false, true);
        session.body.reset();
        session.body.append(sdp);
        StringBuilder m = new StringBuilder();
        m.append("INVITE sip:").append(number).append('@').append(domain()).append(" SIP/2.0\r\n");
        appendCommon(m, callId, session.cseq = cseq++, "INVITE", credentials.username, number, localTag);
        m.append("Contact: <sip:").append(credentials.username).append('@').append(localAddress).append(':')
                .append(localPort).append(">\r\n");
        if (isPaid) {
            m.append("X-Paid-Call: 1\r\n");
        }
        m.append("Content-Type: application/sdp\r\n");
        appendBody(m, sdp.toString());
        // kept, as an incoming call's is: a transfer (REFER) reads the dialog from it
        session.invite = new ByteArray(m.toString());
        send(m.toString());
    }

    /**
     * Hold or resume, as the session's hold flag says: a re-INVITE with the hold offer (sendonly)
     * or the plain one. The other side's answer is taken in onInviteResponse.
     */
    public void sendReInvite(CallSession session) {
        ByteArray sdp = new ByteArray(1000);
        session.rtp.writeSdp(sdp, session.rtp.sendHoldFlag, false);
        String peer = session.buffer.toString();
        StringBuilder m = new StringBuilder();
        m.append("INVITE sip:").append(peer).append('@').append(domain()).append(" SIP/2.0\r\n");
        appendCommon(m, session.callId.toString(), session.cseq = cseq++, "INVITE", credentials.username, peer, localTag);
        m.append("Contact: <sip:").append(credentials.username).append('@').append(localAddress).append(':')
                .append(localPort).append(">\r\n");
        m.append("Content-Type: application/sdp\r\n");
        appendBody(m, sdp.toString());
        send(m.toString());
    }

    /** Answers a ringing incoming call: 200 OK with our SDP to the stored INVITE. */
    public void sendOk(ByteArray invite) {
        SipMessage request = new SipMessage(invite.toString());
        CallSession session = SessionRegistry.getInstance(this).find(request.header("call-id"));
        ByteArray sdp = new ByteArray(1000);
        if (session != null) {
            session.rtp.writeSdp(sdp, false, false);
        }
        reply(request, 200, "OK", sdp.toString());
    }

    /** Sends the answer again for an INVITE the switch repeated. */
    public void replyToInvite(String callId, ByteArray invite) {
        sendOk(invite);
    }

    /** The call is answered here: it becomes the current call, and the ringing gives way to it. */
    public void onCallAccepted(String callId) {
        service.stopRinging(true);
        callActive = true;
        callPending = false;
        currentCall.callId = callId;
        CallSession session = SessionRegistry.getInstance(this).find(callId);
        if (session != null) {
            session.rtp.active = true;
            if (session.rtp.audioStream != null) {
                session.rtp.audioStream.start();
            }
        }
    }

    /**
     * Ends a call: CANCEL while our INVITE has no answer, 486 Busy to a ringing incoming call, BYE
     * once connected. The session and its media are closed.
     */
    public void endCall(String callId) {
        CallSession session = SessionRegistry.getInstance(this).find(callId);
        if (session == null) {
            return;
        }
        String peer = session.buffer.toString();
        if (session.invite != null && !session.invite.isEmpty() && session.state == CallState.INCOMING) {
            reply(new SipMessage(session.invite.toString()), 486, "Busy Here");
        } else {
            String method = session.state == CallState._200_OK ? "BYE" : "CANCEL";
            StringBuilder m = new StringBuilder();
            m.append(method).append(" sip:").append(peer).append('@').append(domain()).append(" SIP/2.0\r\n");
            appendCommon(m, callId, "CANCEL".equals(method) ? session.cseq : cseq++, method, credentials.username, peer,
                    localTag);
            m.append("Content-Length: 0\r\n\r\n");
            send(m.toString());
        }
        closeCall(session, callId);
    }

    private void closeCall(CallSession session, String callId) {
        session.finished = true;
        session.state = CallState.READY;
        session.rtp.close();
        SessionRegistry.getInstance(this).remove(callId);
        if (SessionRegistry.getInstance(this).sessions.isEmpty()) {
            callState = CallState.READY;
            callActive = false;
            callPending = false;
            // the next call starts unmuted, as its call screen shows it
            com.elvalio.itelmobiledialer.media.AudioStream.muted = false;
        }
    }

    /** In-call data of the service (hold, switch, P2P) goes to the switch as is. */
    public void sendMessage(String callId, ByteArray payload, boolean isGroup, int type, boolean retransmit) {
        if (payload != null && !payload.isEmpty()) {
            sendPacket(serverAddress, payload);
        }
    }

    public void sendCallData(String callId, ByteArray data) {
        sendMessage(callId, data, false, 0, false);
    }

    /** INFO in a call, carrying one line of call data (switch update, P2P info). */
    private void sendCallInfo(String to, String callId, String header, String body) {
        StringBuilder m = new StringBuilder();
        m.append("INFO sip:").append(to).append('@').append(domain()).append(" SIP/2.0\r\n");
        appendCommon(m, callId, cseq++, "INFO", credentials.username, to, localTag);
        m.append(header).append("\r\n");
        appendBody(m, body);
        send(m.toString());
    }

    /** Tells the peer that the call switched between audio (0) and video (1). */
    public void sendCallSwitchUpdate(String from, String to, String callId, int videoStatus) {
        sendCallInfo(to, callId, "X-Call-Switch: " + videoStatus, "");
    }

    public void sendP2PInfo(String from, String to, String callId, String info) {
        sendCallInfo(to, callId, "Content-Type: application/p2p-info", info == null ? "" : info);
    }

    /** Where a call recording of {@code callId} is written. */
    public String createRecordingPath(String callId) {
        java.io.File dir = new java.io.File(context.getFilesDir(), "recordings");
        dir.mkdirs();
        return new java.io.File(dir, callId.replaceAll("[^A-Za-z0-9]", "_") + ".pcm").getAbsolutePath();
    }

    /** Rebuilds the socket and registers again. */
    public void reconnect() {
        resetSockets(1);
        sendRegistration(60);
    }

    /** Files on their way out, by the call id of their INVITE: {number, path}. */
    private final Map<String, String[]> fileInvites = new ConcurrentHashMap<>();

    /**
     * Offers a file to a user: an INVITE whose SDP describes the file. The 200 answer names the
     * address the receiver listens on, and the file queue starts sending there; any other final
     * answer fails the transfer.
     */
    public void sendFileInvite(ByteArray to, com.elvalio.itelmobiledialer.filesender.SdpFileDescriptor file, String callId,
                               String extra) {
        String number = to.toString();
        int seq = cseq++;
        fileInvites.put(callId, new String[]{number, file.getPath(), String.valueOf(seq)});
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=").append(credentials.username).append(" 0 0 IN IP4 ").append(localAddress)
                .append("\r\ns=file\r\nc=IN IP4 ").append(localAddress).append("\r\nm=application 9 udp file\r\n")
                .append("a=file-selector:name:\"").append(file.fileName).append("\" type:").append(file.mimeType)
                .append(" size:").append(file.fileSize).append(" hash:md5:").append(file.hashKey).append("\r\n")
                .append("a=file-disposition:render\r\na=chunk-size:1024\r\na=zipped:false\r\n");
        StringBuilder m = new StringBuilder();
        m.append("INVITE sip:").append(number).append('@').append(domain()).append(" SIP/2.0\r\n");
        appendCommon(m, callId, seq, "INVITE", credentials.username, number, localTag);
        m.append("Content-Type: application/sdp\r\n");
        appendBody(m, sdp.toString());
        send(m.toString());
    }

    private void onFileInviteResponse(SipMessage m, int status, String callId, String[] file) {
        if (status < 200) {
            return;
        }
        fileInvites.remove(callId);
        StringBuilder ack = new StringBuilder();
        ack.append("ACK sip:").append(file[0]).append('@').append(domain()).append(" SIP/2.0\r\n");
        appendCommon(ack, callId, Integer.parseInt(file[2]), "ACK", credentials.username, file[0], localTag);
        ack.append("Content-Length: 0\r\n\r\n");
        send(ack.toString());
        String host = sdpValue(m.body, "c=IN IP4 ");
        String port = sdpValue(m.body, "m=application ");
        if (status != 200 || host == null || port == null) {
            fileSender.handleSendError(file[0], m.firstLine, callId);
            return;
        }
        int p = Integer.parseInt(port.split(" ")[0]);
        fileSender.startSending(p, new InetSocketAddress(host, p), file[1], file[0], callId);
    }

    private static String sdpValue(String body, String prefix) {
        for (String line : body.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /**
     * The other side's SDP: its media address (c=, m=audio) and, of the payloads it lists, the
     * first G.711 one (8 A-law, 0 µ-law) that the call's audio then uses.
     */
    private static void takeSdp(CallSession session, String body) {
        String host = sdpValue(body, "c=IN IP4 ");
        String media = sdpValue(body, "m=audio ");
        if (host == null || media == null) {
            return;
        }
        String[] f = media.split(" +");
        session.rtp.remoteAddress = new InetSocketAddress(host, Integer.parseInt(f[0]));
        for (int i = 2; i < f.length; i++) {
            if ("8".equals(f[i]) || "0".equals(f[i])) {
                session.rtp.selectedCodec = Integer.parseInt(f[i]);
                break;
            }
        }
    }

    private void onInviteResponse(SipMessage m, int status, String callId) {
        String[] file = fileInvites.get(callId);
        if (file != null) {
            onFileInviteResponse(m, status, callId, file);
            return;
        }
        CallSession session = SessionRegistry.getInstance(this).find(callId);
        if (session == null) {
            return;
        }
        if (session.state == CallState._200_OK) {
            // the answer to a re-INVITE (hold, resume) or a repeated 200: acknowledged, its SDP
            // taken, and the call goes on whatever it says
            if (status >= 200) {
                sendAck(session, callId);
            }
            if (status == 200) {
                takeSdp(session, m.body);
                if (session.rtp.audioStream != null) {
                    session.rtp.audioStream.start();
                }
            }
            return;
        }
        if (status == 180 || status == 183) {
            session.state = status == 180 ? CallState._180_RING : CallState._183_PROGRESS;
            callState = session.state;
            service.displayStatus(callId, context.getString(com.az.teleport.R.string.call_progressing));
            return;
        }
        if (status < 200) {
            return;
        }
        if (status == 200) {
            sendAck(session, callId);
            takeSdp(session, m.body);
            session.state = CallState._200_OK;
            callState = CallState._200_OK;
            onCallAccepted(callId);
            service.broadcastCallConnected(DialerService.CallConnectedFrom.M200OK, callId);
            return;
        }
        sendAck(session, callId);
        closeCall(session, callId);
        // the whole answer: the dialog is chosen by its Reason header's text as well
        service.showCallError(status, m.raw);
    }

    private void sendAck(CallSession session, String callId) {
        String peer = session.buffer.toString();
        StringBuilder m = new StringBuilder();
        m.append("ACK sip:").append(peer).append('@').append(domain()).append(" SIP/2.0\r\n");
        appendCommon(m, callId, session.cseq, "ACK", credentials.username, peer, localTag);
        m.append("Content-Length: 0\r\n\r\n");
        send(m.toString());
    }

    private void onIncomingInvite(SipMessage m, String raw) {
        String callId = m.header("call-id");
        if (m.body.contains("a=file-selector:")) {
            onIncomingFileInvite(m, callId);
            return;
        }
        CallSession session = SessionRegistry.getInstance(this).getOrCreate(callId);
        takeSdp(session, m.body);
        if (session.state == CallState._200_OK) {
            // a re-INVITE (hold, resume, a transfer joined by the switch): answered with our SDP
            sendOk(new ByteArray(raw));
            return;
        }
        session.invite = new ByteArray(raw);
        session.buffer.reset();
        session.buffer.append(m.fromUser());
        session.state = CallState.INCOMING;
        reply(m, 180, "Ringing");
        callState = CallState.INCOMING;
        callPending = true;
        currentCall.callId = callId;
        service.startRinging(m.fromUser());
        service.startAudioCall("incoming", m.fromUser(), callId);
    }

    /**
     * A file offered by sendFileInvite on the other side: the receiver queue takes it (row
     * "receiving a file", the data from the offer's address) and the 200 names this side's address.
     */
    private void onIncomingFileInvite(SipMessage m, String callId) {
        String host = sdpValue(m.body, "c=IN IP4 ");
        String port = sdpValue(m.body, "m=application ");
        if (host == null || port == null) {
            reply(m, 488, "Not Acceptable Here");
            return;
        }
        int p = Integer.parseInt(port.split(" ")[0]);
        if (!fileReceiver.hasReceiver(callId)) {
            fileReceiver.startReceiving(new com.elvalio.itelmobiledialer.filesender.SdpFileDescriptor(new ByteArray(m.body)),
                    p, new InetSocketAddress(host, p), m.fromUser(), callId);
        }
        reply(m, 200, "OK", "v=0\r\no=" + credentials.username + " 0 0 IN IP4 " + localAddress + "\r\ns=file\r\nc=IN IP4 "
                + localAddress + "\r\nm=application " + p + " udp file\r\n");
    }

    private void onCallEnded(SipMessage m) {
        String callId = m.header("call-id");
        reply(m, 200, "OK");
        CallSession session = SessionRegistry.getInstance(this).find(callId);
        if (session == null) {
            return;
        }
        boolean missed = session.invite != null && session.state == CallState.INCOMING;
        closeCall(session, callId);
        service.stopRinging(false);
        if (missed) {
            service.processMissedCall(m.fromUser());
        } else {
            service.processCallEnd(callId);
        }
    }

    // ---- sending ------------------------------------------------------------------------

    public void sendPacket(DatagramPacket packet) {
        try {
            if (socket != null && sendingEnabled) {
                socket.send(packet);
            }
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
        }
    }

    public void sendPacket(SocketAddress to, byte[] data, int length) {
        DatagramPacket p = new DatagramPacket(data, length);
        p.setSocketAddress(to);
        sendPacket(p);
    }

    public void sendPacket(SocketAddress to, ByteArray data) {
        byte[] b = data.getBytes();
        sendPacket(to, b, b.length);
    }

    public void sendPacket(DatagramSocket via, ByteArray data, SocketAddress to) {
        byte[] b = data.getBytes();
        DatagramPacket p = new DatagramPacket(b, b.length);
        p.setSocketAddress(to);
        try {
            via.send(p);
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
        }
    }

    private void send(String sip) {
        byte[] b = sip.getBytes(StandardCharsets.UTF_8);
        if (DEBUG) {
            Log.d(TAG, "send: " + sip);
        }
        sendPacket(serverAddress, b, b.length);
    }

    private String domain() {
        return getConfig().SWITCH_IP + ":" + getConfig().SWITCH_PORT;
    }

    private String newCallId() {
        return callIdPrefix + randomDigits(12) + "@" + localAddress;
    }

    private void appendCommon(StringBuilder m, String callId, int seq, String method, String from, String to,
                              String tag) {
        m.append("Via: SIP/2.0/UDP ").append(localAddress).append(':').append(localPort)
                .append(";branch=z9hG4bK").append(randomDigits(10)).append("\r\n");
        m.append("Max-Forwards: 70\r\n");
        m.append("From: <sip:").append(from).append('@').append(domain()).append(">;tag=").append(tag).append("\r\n");
        m.append("To: <sip:").append(to).append('@').append(domain()).append(">\r\n");
        m.append("Call-ID: ").append(callId).append("\r\n");
        m.append("CSeq: ").append(seq).append(' ').append(method).append("\r\n");
        m.append("User-Agent: ").append(userAgent).append("\r\n");
    }

    private static void appendBody(StringBuilder m, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        m.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body);
    }

    // ---- receiving ----------------------------------------------------------------------

    private void receiveLoop() {
        DatagramSocket s = socket;
        byte[] buf = new byte[8192];
        while (running && s == socket) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                continue;
            }
            byte[] data = new byte[p.getLength()];
            System.arraycopy(buf, 0, data, 0, data.length);
            try {
                onPacket(data);
            } catch (RuntimeException e) {
                Log.e(TAG, "packet handling failed", e);
            }
        }
    }

    /** Binary packets start with 0 or 1 (type high byte); SIP starts with a letter. */
    void onPacket(byte[] data) {
        if (data.length < 4) {
            return;
        }
        if (data[0] == 1) {
            onSmsReply(data);
        } else if (data[0] == 0) {
            signupManager.processSignupResponse(data, data.length);
        } else {
            onSip(new SipMessage(new String(data, StandardCharsets.UTF_8)));
        }
    }

    /** SMS replies: 1, code, then fields; code 2 sent, 3 failed, 4 query id, 5 delivery. */
    private void onSmsReply(byte[] data) {
        ByteArray b = new ByteArray(data, 0, data.length);
        switch (data[1]) {
            case 2:
                smsHandler.onSmsSuccess(b);
                break;
            case 3:
                smsHandler.onSmsFailure(b);
                break;
            case 4:
                smsHandler.updateQueryId(b);
                break;
            case 5:
                smsHandler.updateDeliveryStatus(b);
                break;
            default:
                break;
        }
    }

    /** A parsed SIP request or response: first line, headers (lower-case names) and body. */
    static final class SipMessage {
        final String firstLine;
        final Map<String, String> headers = new HashMap<>();
        final String body;
        final String raw;

        SipMessage(String text) {
            raw = text;
            int split = text.indexOf("\r\n\r\n");
            String head = split < 0 ? text : text.substring(0, split);
            body = split < 0 ? "" : text.substring(split + 4);
            String[] lines = head.split("\r\n");
            firstLine = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) {
                    headers.putIfAbsent(lines[i].substring(0, c).trim().toLowerCase(Locale.US),
                            lines[i].substring(c + 1).trim());
                }
            }
        }

        boolean isResponse() {
            return firstLine.startsWith("SIP/2.0");
        }

        int status() {
            String[] parts = firstLine.split(" ");
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        }

        String method() {
            return firstLine.substring(0, firstLine.indexOf(' '));
        }

        String header(String name) {
            String v = headers.get(name);
            return v == null ? "" : v;
        }

        String cseqMethod() {
            String[] parts = header("cseq").split(" ");
            return parts.length > 1 ? parts[1] : "";
        }

        /** The user part of the From URI. */
        String fromUser() {
            String from = header("from");
            int s = from.indexOf("sip:");
            int at = from.indexOf('@', s);
            return s < 0 || at < 0 ? "" : from.substring(s + 4, at);
        }

        /** A quoted parameter of a header value, such as nonce="..." */
        static String param(String value, String name) {
            int i = value.indexOf(name + "=\"");
            if (i < 0) {
                return null;
            }
            int start = i + name.length() + 2;
            int end = value.indexOf('"', start);
            return end < 0 ? null : value.substring(start, end);
        }
    }

    private void onSip(SipMessage m) {
        if (m.isResponse()) {
            onResponse(m);
        } else {
            onRequest(m);
        }
    }

    private void onResponse(SipMessage m) {
        int status = m.status();
        String method = m.cseqMethod();
        String callId = m.header("call-id");
        if ("INVITE".equals(method)) {
            onInviteResponse(m, status, callId);
            return;
        }
        if (status < 200) {
            return;
        }
        if ("REGISTER".equals(method)) {
            onRegisterResponse(m, status);
        } else if ("MESSAGE".equals(method)) {
            retransmissionThread.stopRetransmission(callId);
            String to = pendingMessages.remove(callId);
            Boolean group = pendingGroupFlags.remove(callId);
            if (to != null) {
                service.updateDeliveryStatus(callId, (short) (status == 200 ? 200 : 404), group != null && group);
            }
            // a 200 from another than the one addressed comes from a member of the group addressed:
            // the delivery time per member that the group's status counts read; a one-to-one
            // message's 200 is its addressee's delivery time, which message info shows
            String reached = m.header("to");
            int s = reached.indexOf("sip:");
            int at = reached.indexOf('@', s);
            if (status == 200 && s >= 0 && at > s && (!reached.substring(s + 4, at).equals(to) || group != null && !group)) {
                DialerService.updateMessageDelivery(callId, reached.substring(s + 4, at), System.currentTimeMillis());
            }
        } else if ("INFO".equals(method)) {
            onInfoResponse(m, status, callId);
        } else if ("REFER".equals(method)) {
            retransmissionThread.stopRetransmission(callId);
        }
    }

    private void onRegisterResponse(SipMessage m, int status) {
        if (status == 401 || status == 407) {
            String challenge = m.header(status == 401 ? "www-authenticate" : "proxy-authenticate");
            String nonceValue = SipMessage.param(challenge, "nonce");
            // A second challenge for a nonce already answered means the password was wrong.
            if (nonceValue == null || nonceValue.equals(answeredNonce)) {
                cancelRegistrationTimer();
                registered = false;
                authenticated = false;
                onLoginResult(false, "unauthorized");
                return;
            }
            realm = SipMessage.param(challenge, "realm");
            challengeNonce = nonceValue;
            nonce = new ByteArray(nonceValue);
            sendRegistration(registerExpires);
        } else if (status == 200) {
            cancelRegistrationTimer();
            retryCount = 0;
            boolean on = registerExpires > 0;
            boolean wasRegistered = registered;
            registered = on;
            authenticated = on;
            isLoggedIn = on;
            service.updateRegistrationImage(on);
            onLoginResult(true, "");
            if (on) {
                // the switch tells the balance on request; the dashboard and My profile show it
                DialerService.requestBalance();
            }
            if (on && !wasRegistered) {
                // the phone book's contacts (all of them at the first start) are asked for presence
                populateContactDirectory();
            }
        } else {
            cancelRegistrationTimer();
            registered = false;
            authenticated = false;
            service.updateRegistrationImage(false);
            onLoginResult(false, m.firstLine.substring(8));
        }
    }

    private void onInfoResponse(SipMessage m, int status, String callId) {
        String query = pendingQueries.remove(callId);
        if ("balance".equals(query)) {
            service.updateBalance(m.body.trim(), BalanceSource.ITEL_SWITCH);
            return;
        }
        if ("rate".equals(query)) {
            service.displayRate(m.body.trim());
            return;
        }
        if (callId.equals(callForwardingCallId)) {
            retransmissionThread.stopRetransmission(callId);
            String number = status == 200 ? m.body.trim() : "";
            callForwardingResults.put(String.valueOf(callForwardingState), number);
            if (callForwardingState == CALL_FORWARDING_QUERY) {
                service.broadcastCallForwardingQuery(number);
            } else if (callForwardingState == CALL_FORWARDING_ADD_OR_CHANGE) {
                service.broadcastCallForwardingAdd(number);
            } else if (callForwardingState == CALL_FORWARDING_DISABLE) {
                service.broadcastCallForwardingDisable(String.valueOf(status));
            }
        } else {
            retransmissionThread.stopRetransmission(callId);
        }
    }

    /**
     * A retransmitted request that got no reply: a message is marked failed, forwarding results
     * report an empty number.
     */
    void onRequestTimeout(String callId, InCallRetransmissionThread.State state) {
        String to = state == InCallRetransmissionThread.State.MESSAGE ? pendingMessages.remove(callId) : null;
        if (to != null) {
            Boolean group = pendingGroupFlags.remove(callId);
            service.updateDeliveryStatus(callId, (short) 404, group != null && group);
        }
        if (callId.equals(callForwardingCallId) && state == InCallRetransmissionThread.State.INFO) {
            if (callForwardingState == CALL_FORWARDING_DISABLE) {
                service.broadcastCallForwardingDisable("408");
            } else if (callForwardingState == CALL_FORWARDING_ADD_OR_CHANGE) {
                service.broadcastCallForwardingAdd("");
            } else {
                service.broadcastCallForwardingQuery("");
            }
        }
    }

    private void onRequest(SipMessage m) {
        String method = m.method();
        if ("NOTIFY".equals(method)) {
            reply(m, 200, "OK");
            onPresence(m.fromUser(), m.body);
        } else if ("MESSAGE".equals(method)) {
            reply(m, 200, "OK");
            onIncomingMessage(m);
        } else if ("INVITE".equals(method)) {
            onIncomingInvite(m, m.raw);
        } else if ("BYE".equals(method) || "CANCEL".equals(method)) {
            onCallEnded(m);
        } else if ("ACK".equals(method)) {
            return;
        } else if ("UPDATE".equals(method) && "typing".equals(m.header("x-status"))) {
            // TypingNotificationRunnable's UPDATE: the chat of the sender (or of the group) shows it
            reply(m, 200, "OK");
            service.broadcastTyping(m.fromUser(), m.header("x-groupid"));
        } else {
            reply(m, 200, "OK");
        }
    }

    /**
     * A MESSAGE from the switch: the X- headers sendIm writes are read back into a
     * newMessaging.Message. Group creation and seen reports go to their handlers; anything else is
     * a message to store and show.
     */
    private void onIncomingMessage(SipMessage m) {
        com.elvalio.itelmobiledialer.newMessaging.Message msg = new com.elvalio.itelmobiledialer.newMessaging.Message();
        String request = m.header("x-request");
        msg.callID = m.header("call-id");
        msg.fromUser = m.fromUser();
        msg.user = credentials.username;
        msg.groupId = m.header("x-group-id");
        if (msg.groupId.isEmpty() && "1".equals(m.header("x-group"))) {
            String to = m.header("to");
            int s = to.indexOf("sip:");
            int at = to.indexOf('@', s);
            msg.groupId = s < 0 || at < 0 ? "" : to.substring(s + 4, at);
        }
        msg.groupName = m.header("x-group-name");
        msg.groupMembers = m.header("x-group-members");
        msg.msgContent = new ByteArray(m.body);
        msg.orgmessage = new ByteArray(m.header("x-quote"));
        msg.msgOriginator = m.header("x-quote-from");
        msg.ocid = m.header("x-ocid").isEmpty() ? msg.callID : m.header("x-ocid");
        msg.qcid = m.header("x-qcid");
        msg.filePath = m.header("x-file-url");
        msg.timeStamp = number(m.header("x-time"), System.currentTimeMillis());
        msg.editCount = (int) number(m.header("x-edit-count"), 0);
        msg.e2e = (int) number(m.header("x-e2e"), 0);
        long burn = number(m.header("x-burn"), -1);
        msg.burnTimerMillis = burn > 0 ? burn * 1000 : -1;
        msg.multiPartNumber = m.header("x-part");
        if (msg.isMultiPart()) {
            // every part is stored under the first part's id with the text joined so far; the
            // first part alone notifies
            String[] part = msg.multiPartNumber.split("/");
            msg.callID = multiPartMessages.getCallId(msg.callID, msg.timeStamp);
            multiPartMessages.put(msg.timeStamp, Integer.parseInt(part[0]), msg.msgContent, msg.callID, msg.editCount);
            msg.msgContent = multiPartMessages.getMessage(msg.timeStamp, msg.editCount);
            multiPartMessages.checkCompletion(msg.timeStamp, Integer.parseInt(part[1]));
        }
        String status = m.header("x-status");
        if ("IM_GROUP_SUBSCRIBE_SEND".equals(request) && "IM_GROUP_CREATE".equals(status)) {
            service.handleGroupCreated(msg.fromUser, msg.callID, msg.groupId, msg.groupName, msg.groupMembers, 0, "1",
                    msg.e2e, msg.timeStamp);
        } else if ("IM_GROUP_UPDATE_SEND".equals(request) && "IM_GROUP_UPDATE_SUBJECT_CHANGE".equals(status)) {
            service.updateGroupName(msg);
        } else if ("IM_GROUP_UPDATE_SEND".equals(request) && "IM_GROUP_UPDATE_ADD".equals(status)) {
            service.addGroupMembers(msg);
        } else if ("IM_GROUP_UPDATE_SEND".equals(request) && "IM_GROUP_UPDATE_REMOVE".equals(status)) {
            // the members named are the ones taken out (the sender themself when leaving)
            service.syncGroupMembers(msg);
        } else if ("IM_SEEN_SEND".equals(request)) {
            service.markSeen(m.body, m.body);
        } else if (request.isEmpty()) {
            // an encrypted text is not shown or notified as it came, but opened once stored
            msg.isDecrypted = msg.e2e != 1 || !msg.groupId.isEmpty();
            service.handleIncomingMessage(msg.callID, msg);
            if (!msg.isDecrypted) {
                openEncrypted(msg);
            }
        }
    }

    /**
     * An encrypted one-to-one text waits as an undecrypted part, as MultipartDecryptor keeps them,
     * until MultipartDecryptor opens it into the message row with this phone's own keys. These are
     * asked for when not known yet; KeyRegistry opens what waited once they come in.
     */
    private void openEncrypted(com.elvalio.itelmobiledialer.newMessaging.Message msg) {
        com.elvalio.itelmobiledialer.databaseentry.ContactInfo part = new com.elvalio.itelmobiledialer.databaseentry.ContactInfo();
        part.lookupKey = msg.callID;
        part.displayName = msg.callID;
        part.firstName = msg.fromUser;
        part.lastName = "";
        part.updateTime = msg.timeStamp;
        part.type = 1;
        part.status = 1;
        part.nickname = msg.msgContent.toString();
        DataHelper data = DataHelper.getInstance(service);
        data.insertMultipart(part);
        if (com.elvalio.itelmobiledialer.e2eencryption.SessionRegistry.currentId == null) {
            com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver.requestBuddyKey(service, credentials.username);
        } else {
            com.elvalio.itelmobiledialer.ims.messages.MultipartDecryptor.decryptMultipart(data.getMultipartByNumber(msg.fromUser),
                    msg.fromUser, service);
        }
    }

    private static long number(String value, long otherwise) {
        try {
            return value.isEmpty() ? otherwise : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * Body of a presence NOTIFY: status line, then the note. Stored on the subscriber row. The
     * switch tells the presence of its own users only, so the number is an app user: the service
     * adds it as one (the phone book's app tab lists them).
     */
    private void onPresence(String number, String body) {
        String[] lines = body.split("\r\n", 2);
        String status = lines[0].trim();
        String note = lines.length > 1 ? lines[1] : "";
        String before = presence.put(number, status);
        try {
            // once, as the service's own message sync does: adding also asks for the user's key
            if (!DataHelper.getInstance(context).hasSubscriberExact(number)) {
                service.addImContact(number);
            }
            ContentValues values = new ContentValues();
            values.put("presencestate", presenceState(status));
            values.put("presencenote", note);
            // going offline is when the contact was last seen
            if (presenceState(status) == 4 && before != null && presenceState(before) != 4) {
                values.put("last_online_time", System.currentTimeMillis());
            }
            DataHelper.getInstance(context).writableDatabase.update("subscriber", values, "number=?",
                    new String[]{number});
        } catch (Exception e) {
            Log.w(TAG, "presence not stored: " + e);
        }
        // an open contact screen of the number draws the new state
        service.sendDialerBroadcast("KEY_NUMBER", number);
    }

    /** subscriber.presencestate sorts present users first: 1 online, 2 away or busy, 4 offline. */
    static int presenceState(String status) {
        if ("offline".equalsIgnoreCase(status) || status.length() == 0) {
            return 4;
        }
        if ("away".equalsIgnoreCase(status) || "busy".equalsIgnoreCase(status)) {
            return 2;
        }
        return 1;
    }

    private void reply(SipMessage request, int status, String reason) {
        reply(request, status, reason, "");
    }

    private void reply(SipMessage request, int status, String reason, String body) {
        StringBuilder r = new StringBuilder();
        r.append("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
        for (String h : new String[]{"via", "from", "to", "call-id", "cseq"}) {
            r.append(headerName(h)).append(": ").append(request.header(h)).append("\r\n");
        }
        if (body.length() > 0) {
            r.append("Content-Type: application/sdp\r\n");
        }
        appendBody(r, body);
        send(r.toString());
    }

    private static String headerName(String lower) {
        switch (lower) {
            case "via":
                return "Via";
            case "from":
                return "From";
            case "to":
                return "To";
            case "call-id":
                return "Call-ID";
            default:
                return "CSeq";
        }
    }
}
