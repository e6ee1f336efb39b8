/*
 * Keeps one SharedPreferences file per signed-in account, named "ACCOUNT_PREFERENCE" plus the
 * session username, in a static field that every accessor reads. initialize must bind it first; of
 * the accessors, only getFlag checks for null. On an account's first launch initialize seeds
 * privacy, media and tone defaults.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;

/**
 * Static access to the per-account {@link SharedPreferences}.
 */
public final class AccountPrefs {

    /**
     * Per-account preferences, bound by {@link #initialize(Context)}; null until then.
     */
    private static SharedPreferences preferences;

    public static void initialize(Context context) {
        String sipAccountId = UserSession.getUsername();
        // A blank or whitespace-only username returns without binding. Otherwise the assignment
        // inside the condition binds the file, and a stored FIRST_LAUNCH of false means it was
        // already seeded, so it returns.
        if (TextUtils.isEmpty(sipAccountId) || sipAccountId.trim().length() <= 0 ||
            !(preferences = context.getSharedPreferences("ACCOUNT_PREFERENCE" + sipAccountId, Context.MODE_PRIVATE)).getBoolean("FIRST_LAUNCH", true)) {
            return;
        }

        // Clearing the flag first means the defaults are written once per account file.
        preferences.edit().putBoolean("FIRST_LAUNCH", false).apply();
        setInt("PROFILE_PICTURE_PRIVACY", 0);
        setInt("STATUS_PRIVACY", 0);
        boolean[] enabled = new boolean[]{true, true, true, true};
        int length = enabled.length;
        // A boolean list is stored as a Size key plus one Index key per entry, here Index0 to
        // Index3, all true.
        setInt("MEDIA_ON_MOBILE_DATASize", length);
        for (int i = 0; i < length; i++) {
            setBoolean("MEDIA_ON_MOBILE_DATAIndex" + i, enabled[i]);
        }
        enabled = new boolean[]{true, true, true, true};
        length = enabled.length;
        setInt("MEDIA_ON_WIFI_DATASize", length);
        for (int i = 0; i < length; i++) {
            setBoolean("MEDIA_ON_WIFI_DATAIndex" + i, enabled[i]);
        }
        setString("RINGTONE_URI", RingtoneDefaults.getDefaultRingtoneUri());
        setString("NOTIFICATION_TONE_URI", AppSettings.getDefaultNotificationToneUri());
    }

    public static int getIntPref(String key) {
        // Missing keys read as 0, which getPrivacyLabel shows as everyone.
        return preferences.getInt(key, 0);
    }

    public static int getIntOrUnset(String key) {
        // Gives -1 for a missing key, so callers can tell unset from a stored 0.
        return preferences.getInt(key, -1);
    }

    public static String getStringPref(String key, String def) {
        return preferences.getString(key, def);
    }

    public static boolean getFlag(String key) {
        if (preferences == null) {
            return false;
        }
        // Unbound preferences give false, but a missing key in a bound file gives true.
        return preferences.getBoolean(key, true);
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getPrivacyLabel(Resources resources, String key) {
        int value = getIntPref(key);
        // Only 0, 1 and 2 have labels; any other value yields an empty string.
        if (value == 0) {
            return resources.getString(R.string.everyOne);
        } else if (value == 1) {
            return resources.getString(R.string.myContacts);
        } else if (value == 2) {
            return resources.getString(R.string.nobody);
        } else {
            return "";
        }
    }

}
