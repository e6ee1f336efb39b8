/*
 * Keeps a persisted missed-call counter in PrefsStore and sends its current value to in-app
 * listeners through a local broadcast. init must run before broadcastMissedCalls, and PrefsStore
 * must be initialized before any counter method.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class MissedCallStore {
    private static LocalBroadcastManager broadcastManager;
    private static final String KEY_MISSED_CALL_COUNT = "KEY_MISSED_CALL_COUNT";

    public static void init(Context appCtx) { broadcastManager = LocalBroadcastManager.getInstance(appCtx); }

    public static void incrementMissedCalls(){
        // A counter that was never stored reads as 0, so the first missed call stores 1.
        int cur = PrefsStore.getInt(KEY_MISSED_CALL_COUNT, 0) + 1;
        PrefsStore.putInt(KEY_MISSED_CALL_COUNT, cur);
    }

    public static void broadcastMissedCalls(){
        Intent i = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        // The extra carries the total stored count, not the change since the last broadcast.
        i.putExtra("TYPE_MISSED_CALL_COUNT_SIGNAL", PrefsStore.getInt(KEY_MISSED_CALL_COUNT, 0));
        broadcastManager.sendBroadcast(i);
    }

    public static void resetMissedCalls(){ PrefsStore.putInt(KEY_MISSED_CALL_COUNT, 0); }

    public static int getMissedCallCount(){ return PrefsStore.getInt(KEY_MISSED_CALL_COUNT, 0); }
}
