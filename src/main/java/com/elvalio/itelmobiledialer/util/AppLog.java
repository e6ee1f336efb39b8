package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * The app's log under one tag, plus the short user notices (toasts) that the screens and
 * listeners show without holding a Context of their own. Toasts are posted to the main thread,
 * so worker threads may call them too.
 */
public final class AppLog {
    static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        e(message);
    }

    public static void logError(String message) {
        e(message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        d(message);
    }

    public static void log(String message) {
        d(message);
    }

    public static void debug(long value) {
        d(String.valueOf(value));
    }

    public static void debugValue(long value) {
        d(String.valueOf(value));
    }

    public static void logValue(long value) {
        d(String.valueOf(value));
    }

    /** Logs every row of the cursor; its position is left where it was. */
    public static void logCursor(Cursor cursor) {
        d(DatabaseUtils.dumpCursorToString(cursor));
    }

    /** Logs the language index the locale setup chose (-1: none chosen yet). */
    public static void setLanguageIndex(int index) {
        d("language index " + index);
    }

    public static void setLanguageCode(String code) {
        d("language code " + code);
    }

    /** Shows a short toast through the application context. */
    public static void showToast(final String message) {
        if (AppContext.context == null) {
            d(message);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(AppContext.context, message, Toast.LENGTH_SHORT).show());
    }

    public static void show(String message) {
        showToast(message);
    }

    public static void showMessage(String message) {
        showToast(message);
    }

    public static void showError(String message) {
        e(message);
        showToast(message);
    }
}
