/*
 * Runs a started background service that checks the active network on a timer and stores the
 * result in the static currentNetworkType for other code to read. onStartCommand reads the
 * interval from the intent, gets the telephony manager, replaces any running timer and schedules
 * NetworkCheckTask to run at once and then every interval. The task sets WIFI for Wi-Fi, picks a
 * carrier value for mobile data by operator name, and sets UNDEFINED when nothing is connected.
 * onDestroy cancels the timer.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class ConnectionService extends Service {

    public static String TAG = "ConnectionService";
    public static String INTERVAL_EXTRA = "interval";
    public static String URL_PING_EXTRA = "url_ping";
    public static String ACTIVITY_NAME_EXTRA = "activity_name";
    /**
     * Written on the timer thread and read from any class; it stays UNDEFINED until the first
     * check has run.
     */
    public static NetworkType currentNetworkType = NetworkType.UNDEFINED;
    /**
     * <i>java.util.Timer</i> object will be used to schedule the Connection checking service.
     */
    private Timer timer;
    /**
     * time interval in seconds, after that <i>NetworkCheckTask</i> will be triggered.
     */
    private int intervalSeconds = 10;
    private String pingUrl, activityName;
    TelephonyManager telephonyManager;

    final class NetworkCheckTask extends TimerTask {
        @Override
        public final void run() {
            boolean networkAvailable = false;
            ConnectivityManager connectivityManger = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManger.getActiveNetworkInfo();
            if (info != null) {
                networkAvailable = true;
                // A connected type other than Wi-Fi or mobile leaves the previous value in place.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    currentNetworkType = NetworkType.WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // telephonyManager is assigned in onStartCommand before the timer is
                    // scheduled, so it is set when this runs.
                    String operator = telephonyManager.getNetworkOperatorName().toUpperCase();
                    telephonyManager.getNetworkType();
                    if (com.elvalio.itelmobiledialer.signalling.SIPProvider.DEBUG)
                        Log.i(TAG, "Operator Name: " + operator);

                    // The names are matched as substrings, with "etisalat" tested first, so a name
                    // containing both words gives ETISALAT and any name containing "du" anywhere
                    // gives DU.
                    if (operator.toLowerCase().contains("etisalat")) {
                        currentNetworkType = NetworkType.ETISALAT;

                    } else if (operator.toLowerCase().contains("du")) {
                        currentNetworkType = NetworkType.DU;
                    } else {
                        currentNetworkType = NetworkType.UNDEFINED;
                    }

                }
            }

            if (!networkAvailable) {
                if (com.elvalio.itelmobiledialer.signalling.SIPProvider.DEBUG)
                    Log.d("Noconnection", "Alex");
                currentNetworkType = NetworkType.UNDEFINED;
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra falls back to 10 seconds; a null intent keeps the earlier values.
            intervalSeconds = intent.getIntExtra(INTERVAL_EXTRA, 10);
            pingUrl = intent.getStringExtra(URL_PING_EXTRA);
            activityName = intent.getStringExtra(ACTIVITY_NAME_EXTRA);
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Cancelling first means repeated start commands leave only one timer polling.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // The period is in milliseconds, so an interval of 10 gives 10000; an interval of zero or
        // less makes schedule throw IllegalArgumentException.
        timer.schedule(new NetworkCheckTask(), 0, intervalSeconds * 1000);
        if (com.elvalio.itelmobiledialer.signalling.SIPProvider.DEBUG) {
            Log.w(TAG, "Network checker started");
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public final void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Only WIFI, ETISALAT, DU and UNDEFINED are assigned in this class.
     */
    public enum NetworkType {
        ETISALAT_WIFI,
        ETISALAT_3G,
        ETISALAT_SOCIAL,
        ETISALAT_FREE,
        DU_WIFI,
        DU_3G,
        DU_SOCIAL,
        DU_FREE,
        UNDEFINED,
        WIFI,
        ETISALAT,
        DU;
    }
}
