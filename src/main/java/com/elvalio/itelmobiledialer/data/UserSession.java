package com.elvalio.itelmobiledialer.data;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * The signed-in user: account (own number), password, profile and the sign-up state, kept in
 * the "SalamDialer" preferences through {@link PrefsStore} (init first), so that they outlive
 * the process. The account name is the user's own number in processed form; the code asks for
 * it under several names (getUsername, getUserName, getUserNumber, getLocalNumber...), all one
 * value. The server time offset lives in memory only: it is measured again on each start.
 */
public final class UserSession {
    static final String KEY_USERNAME = "username";
    static final String KEY_PASSWORD = "password";
    static final String KEY_PHONE = "phone";
    static final String KEY_COUNTRY_CODE = "user_country_code";
    static final String KEY_PIN = "TEMP_PIN";

    /** Server clock minus device clock, in ms. */
    private static volatile long timeOffset;

    private UserSession() {
    }

    private static String get(String key) {
        return PrefsStore.getString(key, "");
    }

    /**
     * Nothing to load: every value is read from the preferences when asked. Kept for the
     * dialog that calls it before reading the session.
     */
    public static void init() {
    }

    // ---- account ----

    /** The account: the user's own number. */
    public static String getUsername() {
        return get(KEY_USERNAME);
    }

    public static void setUsername(String username) {
        PrefsStore.putString(KEY_USERNAME, username);
    }

    public static String getUserName() {
        return getUsername();
    }

    public static String getUserNumber() {
        return getUsername();
    }

    public static String getLocalNumber() {
        return getUsername();
    }

    public static String getOwnNumber() {
        return getUsername();
    }

    public static String getLoginName() {
        return getUsername();
    }

    /** The account id of the HTTP API (package purchases): the account. */
    public static String getAccountId() {
        return getUsername();
    }

    /** The profile API's user id: the account. */
    public static String getUserId() {
        return getUsername();
    }

    public static String getPassword() {
        return get(KEY_PASSWORD);
    }

    public static void setPassword(String password) {
        PrefsStore.putString(KEY_PASSWORD, password);
    }

    public static String getLoginPassword() {
        return getPassword();
    }

    /** The key of the HTTP API (package purchases): the account password. */
    public static String getAccountKey() {
        return getPassword();
    }

    /** The token the profile and file APIs take with the user id: the account password. */
    public static String getAuthToken() {
        return getPassword();
    }

    /** A session exists once an account and its password are stored. */
    public static boolean isLoggedIn() {
        return getUsername().length() > 0 && getPassword().length() > 0;
    }

    /** The PIN the server sent at sign-up (kept as TEMP_PIN, the key LoginActivity uses). */
    public static String getPin() {
        return get(KEY_PIN);
    }

    public static void setPin(String pin) {
        PrefsStore.putString(KEY_PIN, pin);
    }

    /** The phone number the user signed up with. */
    public static String getPhoneNumber() {
        return get(KEY_PHONE);
    }

    public static void setPhoneNumber(String phone) {
        PrefsStore.putString(KEY_PHONE, phone);
    }

    /**
     * The user's country calling code (994 for Azerbaijan): the stored "user_country_code",
     * else read off the account number; 0 when neither tells it.
     */
    public static int getCountryCode() {
        String stored = get(KEY_COUNTRY_CODE).replaceAll("\\D", "");
        if (stored.length() > 0) {
            try {
                return Integer.parseInt(stored);
            } catch (NumberFormatException ignored) {
                // too long to be a country code: fall back to the account number
            }
        }
        String own = getUsername().replaceAll("\\D", "");
        if (own.length() == 0) {
            own = getPhoneNumber().replaceAll("\\D", "");
        }
        if (own.length() == 0) {
            return 0;
        }
        try {
            return PhoneNumberUtil.getInstance().parse("+" + own, "ZZ").getCountryCode();
        } catch (NumberParseException e) {
            return 0;
        }
    }

    /**
     * Keeps the country code read off the account number as "user_country_code", which the
     * international-call offer compares dialled numbers with; called where the app learns the
     * number (sign-in, sign-up), so an earlier account's code does not stay.
     */
    public static void storeCountryCode() {
        PrefsStore.remove(KEY_COUNTRY_CODE);
        int code = getCountryCode();
        if (code != 0) {
            PrefsStore.putString(KEY_COUNTRY_CODE, String.valueOf(code));
        }
    }

    // ---- profile ----

    public static String getName() {
        return get("profile_name");
    }

    public static void setName(String name) {
        PrefsStore.putString("profile_name", name);
    }

    public static void setProfileName(String name) {
        setName(name);
    }

    /** The user's own name as shown in chats; "" when no profile name is set. */
    public static String getDisplayName() {
        return getName();
    }

    public static String getEmail() {
        return get("profile_email");
    }

    public static void setEmail(String email) {
        PrefsStore.putString("profile_email", email);
    }

    /** The presence published to the contacts ("online" until the user picks another). */
    public static String getPresenceStatus() {
        return PrefsStore.getString("presence_status", "online");
    }

    /** The status text published with the presence. */
    public static String getPresenceNote() {
        return get("presence_note");
    }

    public static String getStatus() {
        return getPresenceStatus();
    }

    public static String getStatusText() {
        return getPresenceNote();
    }

    /** The status text the presence re-publish after a contacts change sends. */
    public static String getTimeOutMinus() {
        return getPresenceNote();
    }

    /** The last balance the server reported. */
    public static String getBalance() {
        return get("balance");
    }

    public static void setBalance(String balance) {
        PrefsStore.putString("balance", balance);
    }

    // ---- sign-up state ----

    public static void acceptTerms() {
        PrefsStore.putBoolean("terms_accepted", true);
    }

    public static void setStartupComplete(boolean complete) {
        PrefsStore.putBoolean("startup_complete", complete);
    }

    public static void setRequestId(String requestId) {
        PrefsStore.putString("virtual_number_request_id", requestId);
    }

    public static String getVirtualNumber() {
        return get("virtual_number");
    }

    public static void setVirtualNumber(String number) {
        PrefsStore.putString("virtual_number", number);
    }

    public static void setVirtualNumberAssigned(boolean assigned) {
        PrefsStore.putBoolean("virtual_number_assigned", assigned);
    }

    /** A user who has been given an operator (virtual) number. */
    public static boolean isSalamUser() {
        return PrefsStore.getBoolean("virtual_number_assigned", false);
    }

    public static void setErrorDescription(String description) {
        PrefsStore.putString("signup_error", description);
    }

    /** The server's text for the last failed sign-up request, shown with a connection error. */
    public static String getConnectionErrorInfo() {
        return get("signup_error");
    }

    /**
     * Ends the sign-up part of the session once the profile is set: the number request and its
     * error are dropped. The account and profile stay.
     */
    public static void clearSession() {
        PrefsStore.remove("virtual_number_request_id");
        PrefsStore.remove("signup_error");
    }

    /** Whether data of an older app version still waits to be moved (pref "needs_migration"). */
    public static boolean needsMigration() {
        return PrefsStore.getBoolean("needs_migration", false);
    }

    /** Whether the app runs against a test switch (pref "test_mode"). */
    public static boolean isTestMode() {
        return PrefsStore.getBoolean("test_mode", false);
    }

    // ---- server time ----

    /** Stores the server's clock as read now, kept as its offset from the device clock. */
    public static void setServerTime(long serverMillis) {
        timeOffset = serverMillis - System.currentTimeMillis();
    }

    /** Server clock minus device clock, in ms (0 until measured). */
    public static long getTimeOffset() {
        return timeOffset;
    }

    public static long getTimeDifference() {
        return getTimeOffset();
    }

    public static long getServerTimeOffset() {
        return getTimeOffset();
    }
}
