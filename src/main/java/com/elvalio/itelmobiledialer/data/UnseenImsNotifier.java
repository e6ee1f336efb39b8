/*
 * Sends a local broadcast on the same dashboard action that MissedCallStore uses, carrying a true
 * marker rather than a count. init must supply the LocalBroadcastManager before any broadcast.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class UnseenImsNotifier {
    private static LocalBroadcastManager broadcastManager;
    public static void init(Context c){ broadcastManager = LocalBroadcastManager.getInstance(c); }
    public static void broadcastUnseenIms() {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        i.putExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL", true);
        broadcastManager.sendBroadcast(i);
    }
}
