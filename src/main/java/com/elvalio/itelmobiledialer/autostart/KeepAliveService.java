/*
 * Keeps the service coming back through alarms: each start command that passes the stored-time
 * check schedules a restart of the same service 15 minutes later, and removing the app's task
 * schedules one 30 seconds later. The stored key_alarm_time acts as a guard, so starts that arrive
 * before that time do not reschedule. Creating the service also starts
 * ReveFirebaseMessagingService.
 */
package com.elvalio.itelmobiledialer.autostart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;

public class KeepAliveService extends Service {
    public KeepAliveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        scheduleAlarm();

        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    private void scheduleAlarm() {
        long currentTime = System.currentTimeMillis();

        // The default is currentTime, so with no stored value the test passes. For example, a
        // schedule at minute 0 stores minute 15; a start at minute 5 only logs, while one at
        // minute 16 reschedules and stores minute 31.
        if (currentTime >= getSharedPreferences("SalamDialer", MODE_PRIVATE).getLong("key_alarm_time", currentTime)) {
            // Request code 1001 matches the one in onTaskRemoved, so both give the same
            // PendingIntent, and a new set replaces any alarm still pending for it.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), KeepAliveService.class), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME takes a time since boot, so the delay is added to the clock's now.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, pendingIntent);
            getSharedPreferences("SalamDialer", MODE_PRIVATE)
                    .edit()
                    .putLong("key_alarm_time", currentTime + 15 * 60 * 1000)
                    .apply();
        }else {
            Log.e("alarm", " time not expired yet" );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startService(new Intent(KeepAliveService.this, ReveFirebaseMessagingService.class));
        Log.e("push", " on create  called");

    }

    @Override
    public void onDestroy() {
        Log.e("push", " on destroy command  called");
        scheduleAlarm();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("push", " ontaskremoved  called");
        // commit() writes synchronously, so the flag and the 30 s alarm's time are stored before
        // the process may be killed after task removal.
        getSharedPreferences("SalamDialer", MODE_PRIVATE).edit().putInt("key_protected_apps_flag", 100).putLong("key_alarm_time", System.currentTimeMillis() + 30 * 1000).commit();

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), KeepAliveService.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 30 s from now, with the same request code as scheduleAlarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * 1000, pendingIntent);

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("push", " on trim memory  called");
    }


}
