/*
 * Sends in-process broadcasts that all share one action string, carrying the given name as a true
 * boolean extra so receivers tell events apart by that extra; init must run first.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocalBroadcaster {

    private static LocalBroadcastManager broadcastManager;

    public static void init(Context appContext) {
        broadcastManager = LocalBroadcastManager.getInstance(appContext);
    }

    public static void broadcastAction(final String action) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.xdatabase");
        intent.putExtra(action, true);
        broadcastManager.sendBroadcast(intent);
    }
}
