package com.elvalio.itelmobiledialer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Phone numbers in the one form the app stores and joins on (contacts.processed_number,
 * subscriber.number, log.processed_number, message numbers): international digits without "+"
 * or the "00"/"011" exit code, a national "0" trunk prefix replaced by the user's country code
 * (the rule InternationalCallReceiver also dials by). Also the random ids and tokens of the
 * signalling packets, the network checks and the network time.
 */
public final class NumberFormatter {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger SEQUENCE = new AtomicInteger(RANDOM.nextInt(1000));
    private static final String TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private NumberFormatter() {
    }

    // ---- numbers -------------------------------------------------------------------------

    /**
     * The processed form of {@code number} for a user of country code {@code countryCode}:
     * "+994 50 123 45 67", "0099450..." and "050 123 45 67" (with 994) all give "994501234567".
     * A country code of 0 or less (not known yet) leaves a trunk "0" in place.
     */
    public static String formatNumber(String number, int countryCode) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("\\D", "");
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (digits.startsWith("011")) {
            return digits.substring(3);
        }
        if (digits.startsWith("0") && countryCode > 0) {
            return countryCode + digits.substring(1);
        }
        return digits;
    }

    /** {@link #formatNumber(String, int)} with the session's country code. */
    public static String formatNumber(String number) {
        return formatNumber(number, UserSession.getCountryCode());
    }

    /** Same as {@link #formatNumber(String, int)}; the name the contact store calls. */
    public static String toProcessedNumber(String number, int countryCode) {
        return formatNumber(number, countryCode);
    }

    /** Same as {@link #formatNumber(String, int)}; the name the call-log and dial pad call. */
    public static String formatWithCountryCode(String number, int countryCode) {
        return formatNumber(number, countryCode);
    }

    /** Same as {@link #formatNumber(String, int)}; the name the contact screens call. */
    public static String normalizeNumber(String number, int countryCode) {
        return formatNumber(number, countryCode);
    }

    /** Same as {@link #formatNumber(String)}; the name the chat and call-log code calls. */
    public static String normalize(String number) {
        return formatNumber(number);
    }

    /** Same as {@link #formatNumber(String)}; the name the presence code calls. */
    public static String normalizeNumber(String number) {
        return formatNumber(number);
    }

    /** A contact's presence (buddy) id: its processed number. */
    public static String toBuddyId(String number) {
        return formatNumber(number);
    }

    /**
     * The other way the same subscriber may be stored: without the country code when the
     * processed form has it, with it when it has not.
     */
    public static String alternateForm(String number, int countryCode) {
        String processed = formatNumber(number, countryCode);
        if (countryCode <= 0) {
            return processed;
        }
        String cc = String.valueOf(countryCode);
        return processed.startsWith(cc) ? processed.substring(cc.length()) : cc + processed;
    }

    /** Whether this is a dialable number: 5 to 15 digits (E.164 allows at most 15). */
    public static boolean isValidNumber(String number) {
        return number != null && number.matches("\\d{5,15}");
    }

    /** Country calling code of an international number ("994501234567" gives "994"), or "". */
    public static String getCountryCode(String number) {
        if (number == null) {
            return "";
        }
        String digits = formatNumber(number, 0);
        try {
            int cc = PhoneNumberUtil.getInstance().parse("+" + digits, "ZZ").getCountryCode();
            return cc > 0 ? String.valueOf(cc) : "";
        } catch (NumberParseException e) {
            return "";
        }
    }

    /** Calling code for a country given by calling code ("994") or by region ("AZ"), or "". */
    public static String getDialingCode(String country) {
        if (country == null) {
            return "";
        }
        if (country.matches("\\+?\\d+")) {
            return country.replace("+", "");
        }
        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase(Locale.ROOT));
        return cc > 0 ? String.valueOf(cc) : "";
    }

    /**
     * The plain text of a stored message for a quote preview: a file message gives its caption,
     * or its file name when it has none; a call event gives its text; other text stays as it is.
     */
    public static String stripMarkup(String content) {
        if (content == null) {
            return "";
        }
        int file = content.startsWith("sendFILE:{{{") ? 12 : content.startsWith("senderSendFILESender:{{{") ? 24 : -1;
        if (file >= 0) {
            String body = content.substring(file);
            int cap = body.indexOf("caption{{");
            if (cap >= 0) {
                int end = body.indexOf("}}", cap + 9);
                String caption = end > 0 ? body.substring(cap + 9, end) : "";
                if (caption.length() > 0) {
                    return caption;
                }
            }
            int pathEnd = body.indexOf(":::::");
            String path = pathEnd >= 0 ? body.substring(0, pathEnd) : body.replace("}}}", "");
            return path.substring(path.lastIndexOf('/') + 1);
        }
        if (content.startsWith("<<<{{<<<") && content.endsWith(">>>}}>>>")) {
            return content.substring(8, content.length() - 8);
        }
        return content;
    }

    /**
     * The numbers as the user knows them (contact name where there is one), joined by
     * separator: the group system messages ("X added A, B") read this.
     */
    public static String joinWith(Context context, String separator, String[] numbers) {
        StringBuilder sb = new StringBuilder();
        for (String number : numbers) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            String name = ContactUtils.getDisplayName(context, number);
            sb.append(name == null || name.isEmpty() ? number : name);
        }
        return sb.toString();
    }

    /** Same as {@link #stripMarkup}; the name the edit path calls. */
    public static String formatText(String content) {
        return stripMarkup(content);
    }

    // ---- ids and random values ---------------------------------------------------------------

    /**
     * Same as {@link IntentUtil#sendChangeStatus}; the name the dial pad calls: after a call and on
     * resume it asks the service to report the registration status again.
     */
    public static void refresh(Context context) {
        IntentUtil.sendChangeStatus(context);
    }

    /** A non-negative random int (ports, Call-ID and CSeq seeds). */
    public static int randomNumber() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /** Same as {@link #randomNumber()}; the name the file transfer calls. */
    public static int getRandomNumber() {
        return randomNumber();
    }

    /** A random id for the messages/message_history _id column and the call-log message ids. */
    public static int generateId() {
        return randomNumber();
    }

    /** Same as {@link #generateId()}; the name the call-log mirror calls. */
    public static int generateRandomId() {
        return generateId();
    }

    /** A number that grows by one on each call, to tell apart ids made in one millisecond. */
    public static int getSequence() {
        return SEQUENCE.incrementAndGet();
    }

    /** Same as {@link #getSequence()}; the name the share screen calls. */
    public static int uniqueSuffix() {
        return getSequence();
    }

    /** Eight random lower-case letters and digits (SIP tags, branches, Call-ID parts). */
    public static String randomToken() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return sb.toString();
    }

    /** The random start of a message or call id. */
    public static String getIdPrefix() {
        return randomToken();
    }

    /** Same as {@link #getIdPrefix()}; the name the call set-up calls. */
    public static String getCallIdPrefix() {
        return getIdPrefix();
    }

    /** Same as {@link #getIdPrefix()}; the name the presence subscription calls. */
    public static String newRequestPrefix() {
        return getIdPrefix();
    }

    /** 16 random bytes (a nonce). */
    public static byte[] getRandomBytes() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b;
    }

    /** MD5 hex of nonce + user + password: the password field of the HTTP API requests. */
    public static String getMd5Password(String nonce, String user, String password) {
        return CryptoUtil.md5Hex(nonce + user + password);
    }

    /** Same as {@link #getMd5Password}; the name the file download calls. */
    public static String hashPassword(String nonce, String user, String password) {
        return getMd5Password(nonce, user, password);
    }

    /**
     * The device id sent in the X-iTelIMEI header. The IMEI itself is closed to apps since
     * Android 10, so this is the app-scoped ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    public static String getImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // ---- settings ------------------------------------------------------------------------------

    /**
     * End-to-end encryption setting of the messages: 1 on, 0 off (pref "E2E_ENCRYPTION_MODE",
     * off until set).
     */
    public static int getEncryptionMode() {
        return PrefsStore.getInt("E2E_ENCRYPTION_MODE", 0);
    }

    /** Same as {@link #getEncryptionMode()}; the name the contact screen calls. */
    public static int getEncryptionState() {
        return getEncryptionMode();
    }

    /** Same as {@link #getEncryptionMode()}; the name the message sending calls. */
    public static int getDefaultEncryptionType() {
        return getEncryptionMode();
    }

    /** Same as {@link #getEncryptionMode()}; the name the message receiving calls. */
    public static int getE2eMode() {
        return getEncryptionMode();
    }

    /** Same as {@link #getEncryptionMode()}; the name the group key request calls. */
    public static int getMode() {
        return getEncryptionMode();
    }

    /**
     * Same as {@link #getEncryptionMode()}. The senders hand it to MessageBag's setType, which the
     * service sends as the message's type (1 sealed).
     */
    public static int getDefaultMessageType() {
        return getEncryptionMode();
    }

    /** Whether the phone-book names are in memory yet (the loader service fills the cache). */
    public static boolean isContactDataLoaded() {
        return !DialerCache.contactNames.isEmpty();
    }

    /** Whether chats are on for this account: sign-up stores the switch's IM flag (home). */
    public static boolean isChatAvailable(Context context) {
        return context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).getBoolean("IS_IM_ENABLED", true);
    }

    /** Tells the user that chats are off for this account (home). */
    public static void showChatUnavailable(Context context) {
        android.widget.Toast.makeText(context, com.az.teleport.R.string.chat_unavailable, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Whether received files download by themselves on the current network: the user's media
     * choices for Wi-Fi or for mobile data (AccountPrefs' MEDIA_ON_WIFI_DATA / MEDIA_ON_MOBILE_DATA
     * lists in the "ACCOUNT_PREFERENCE" + user file; any kind on means on).
     */
    public static boolean isFileAutoDownloadEnabled(Context context) {
        if (!isNetworkAvailable(context)) {
            return false;
        }
        String list = isWifiConnected(context) ? "MEDIA_ON_WIFI_DATA" : "MEDIA_ON_MOBILE_DATA";
        android.content.SharedPreferences p =
                context.getSharedPreferences("ACCOUNT_PREFERENCE" + UserSession.getUsername(), Context.MODE_PRIVATE);
        int size = p.getInt(list + "Size", 0);
        for (int i = 0; i < size; i++) {
            if (p.getBoolean(list + "Index" + i, false)) {
                return true;
            }
        }
        return false;
    }

    // ---- network ------------------------------------------------------------------------------

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Whether a network is connected (ConnectivityManager's active network). */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Same as {@link #isNetworkAvailable}; the name the block-list code calls. */
    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** Same as {@link #isNetworkAvailable}; the name the service's transport switch calls. */
    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** Same as {@link #isNetworkAvailable}; the name the service's transport switch calls. */
    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /** Whether the connected network is Wi-Fi. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the connected network is mobile data. */
    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Current time from an SNTP server (prefs "NTP_SERVER", "ntp_port", default port 123), in ms since 1970, or -1
     * when no answer came within 5 s. A blocking network call: not for the main thread.
     */
    public static long getNetworkTime() {
        String host = PrefsStore.getString("NTP_SERVER", "pool.ntp.org");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] buf = new byte[48];
            buf[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            InetAddress address = InetAddress.getByName(host);
            socket.send(new DatagramPacket(buf, buf.length, address, PrefsStore.getInt("ntp_port", 123)));
            DatagramPacket reply = new DatagramPacket(new byte[48], 48);
            socket.receive(reply);
            return sntpTransmitTime(reply.getData());
        } catch (Exception e) {
            AppLog.warn("SNTP query failed: " + e);
            return -1;
        }
    }

    /** The transmit timestamp (bytes 40..47, seconds since 1900 + fraction) of an SNTP reply. */
    static long sntpTransmitTime(byte[] d) {
        long seconds = 0, fraction = 0;
        for (int i = 40; i < 44; i++) {
            seconds = (seconds << 8) | (d[i] & 0xFF);
        }
        for (int i = 44; i < 48; i++) {
            fraction = (fraction << 8) | (d[i] & 0xFF);
        }
        return (seconds - 2208988800L) * 1000L + (fraction * 1000L >>> 32);
    }

    /** A new empty JPEG in the app's cache, for the cropper to write the cropped picture into. */
    public static File createImageFile(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        return File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }

    /** Copies source over target (profile pictures from the upload's temp file). */
    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Tells the media store about a saved file, so galleries show it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
