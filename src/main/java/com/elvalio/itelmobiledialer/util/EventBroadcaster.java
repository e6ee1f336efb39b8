package com.elvalio.itelmobiledialer.util;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Raises an app event as a local broadcast whose extras hold the event key (value true). The
 * events concern both the service, which listens on the GUI action (group info to reload, a share
 * that finished), and the screens, which listen on the dashboard action (contact info loaded),
 * so each event goes out on both; a receiver ignores keys it does not know.
 */
public final class EventBroadcaster {
    static final String SERVICE_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";
    static final String DASHBOARD_ACTION = "com.elvalio.itelmobiledialer.dashboardintent";

    private EventBroadcaster() {
    }

    public static void broadcast(String key) {
        if (AppContext.context == null) {
            AppLog.warn("event " + key + " raised before the app context was set");
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppContext.context);
        manager.sendBroadcast(new Intent(SERVICE_ACTION).putExtra(key, true));
        manager.sendBroadcast(new Intent(DASHBOARD_ACTION).putExtra(key, true));
    }

    public static void send(String key) {
        broadcast(key);
    }

    public static void sendEvent(String key) {
        broadcast(key);
    }

}
