package com.elvalio.itelmobiledialer.util;

import android.util.Log;

/**
 * Log lines under the caller's own tag (retry tasks, call forwarding, reports).
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }
}
