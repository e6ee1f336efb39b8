package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unsent text of each chat, kept by number or group id so that leaving a chat does not lose what
 * was typed. The store is opened once with the application context (init or getInstance).
 */
public final class DraftStore {
    private static DraftStore instance;
    private final SharedPreferences preferences;

    private DraftStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("ims_drafts", Context.MODE_PRIVATE);
    }

    public static synchronized DraftStore getInstance(Context context) {
        if (instance == null) {
            instance = new DraftStore(context);
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /** An empty text removes the draft. Without an opened store nothing is kept. */
    public static void saveDraft(String key, String text) {
        if (instance == null || key == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            instance.preferences.edit().remove(key).apply();
        } else {
            instance.preferences.edit().putString(key, text).apply();
        }
    }

    public static String getDraft(String key) {
        if (instance == null || key == null) {
            return "";
        }
        return instance.preferences.getString(key, "");
    }
}
