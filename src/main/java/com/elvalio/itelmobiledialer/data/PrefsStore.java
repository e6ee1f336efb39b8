/*
 * Static wrapper over the private "SalamDialer" SharedPreferences file; init must run first, since
 * every method dereferences prefs. Writes use apply, which queues the disk write and returns at
 * once. markDbReady instead uses commit, which returns only after the write. SettingsStore opens
 * the same file, so keys are shared.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    private static SharedPreferences prefs;

    public static void init(Context c) {
        prefs = c.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
    }

    public static void putString(String k, String v) {
        prefs.edit().putString(k, v).apply();
    }

    public static void putBoolean(String k, boolean v) {
        prefs.edit().putBoolean(k, v).apply();
    }

    public static void putInt(String k, int v) {
        prefs.edit().putInt(k, v).apply();
    }

    public static void putLong(String k, long v) {
        prefs.edit().putLong(k, v).apply();
    }

    public static boolean getBoolean(String k, boolean d) {
        return prefs.getBoolean(k, d);
    }

    public static String getString(String k, String d) {
        return prefs.getString(k, d);
    }

    public static int getInt(String k, int d) {
        return prefs.getInt(k, d);
    }

    /**
     * A missing key returns -1, so a stored -1 can't be told apart from absence.
     */
    public static long getLong(String k) {
        return prefs.getLong(k, -1);
    }

    public static void remove(String k) {
        prefs.edit().remove(k).apply();
    }

    /**
     * Reads the key that markDbReady sets and is false until then.
     */
    public static boolean isReadyToCreateDb() {
        return getBoolean("isReadyToCreateDB", false);
    }

    /**
     * commit makes the flag persisted by the time this method returns.
     */
    public static void markDbReady() {
        prefs.edit().putBoolean("isReadyToCreateDB", true).commit();
    }
}
