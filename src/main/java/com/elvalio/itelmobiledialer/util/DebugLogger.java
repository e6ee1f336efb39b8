package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

/**
 * A logger bound to one tag, so that one feature's trace (message quotes, burn timers, the file
 * API) can be filtered out of the log. {@link #logger} is the shared one for code without a tag.
 */
public class DebugLogger {
    public static final DebugLogger logger = new DebugLogger("DebugLogger");

    private final String tag;

    public DebugLogger(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        Log.d(tag, String.valueOf(message));
    }

    /** Logs every row of the cursor. */
    public void log(Cursor cursor) {
        log(DatabaseUtils.dumpCursorToString(cursor));
    }

    public void logError(String message) {
        Log.e(tag, String.valueOf(message));
    }
}
