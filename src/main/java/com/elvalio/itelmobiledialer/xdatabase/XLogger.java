/*
 * Wraps android.util.Log with a tag and priority fixed when the instance is made, so one logger
 * always writes at one level; the constructor is package-private.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.util.Log;

public final class XLogger {
    private String tag;
    private LogLevel level;

    XLogger(String tag, LogLevel level) {
        this.tag = tag;
        this.level = level;
    }

    public void log(String msg) {
        // A null message is logged as the text NULL rather than passed on.
        if (msg == null) msg = "NULL";
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
            default:
                Log.d(tag, msg);
                break;
        }
    }

    enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
