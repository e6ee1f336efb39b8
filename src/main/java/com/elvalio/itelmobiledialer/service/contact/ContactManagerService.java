/*
 * Copies the phone's contacts that have numbers into the app's local database through
 * DataHelper.syncContacts, on a background thread. onCreate registers one observer on both the
 * phone and contact URIs and schedules a first load 100 ms later, but only when contacts
 * permission is granted. Further loads come from observed changes and from "reload_contacts" start
 * commands. loadingInProgress is checked and set under the service's lock, so a second load cannot
 * start while one runs; the thread clears it and broadcasts TYPE_CONTACT_INFO_LOADED_SIGNAL when
 * it ends. If the task is removed, an alarm restarts the service after 100 ms.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;

/**
 *
 * This is used to update data in local database
 */

public class ContactManagerService extends Service {

    /**
     * Created in onCreate without a Looper, so it posts to the main thread's looper.
     */
    private Handler handler;

    public ContactManagerService(){
        super();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Volatile because the load thread writes it while the main thread and the observer's binder
     * thread read it.
     */
    volatile boolean loadingInProgress = false;

    /**
     * Wall-clock time of the last observed change that started a load.
     */
    private long lastChangeTime = Long.MIN_VALUE;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ContactManagerService","onCreate()");
        handler = new Handler();
        try{
            // Without permission nothing is registered or loaded here, though a later
            // "reload_contacts" command can still start a load.
            if(PermissionHelper.ContactsRequest.getInstance(this).isGranted()){
                getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,true,contactsObserver);
                // One observer watches both URIs, so a change to either feeds the same reload
                // path.
                getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,true,contactsObserver);
                handler.postDelayed(new Runnable(){ @Override public void run() { startLoading(ContactManagerService.this); } },100);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.error("ContactManagerService destroyed");
        Log.d("ContactManagerService","onDestroy()");

        getContentResolver().unregisterContentObserver(contactsObserver);

        Intent intent = new Intent(getApplicationContext(),getClass());
        intent.setPackage(getPackageName());

        super.onDestroy();
    }

    /**
     * With a null Handler, onChange runs on a binder thread, which is why startLoading guards the
     * flag with a lock.
     */
    private final ContentObserver contactsObserver = new ContentObserver(null) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange){
            Log.i("ContactManagerService", "in on change");
            super.onChange(selfChange);

            // A change that arrives during a load is dropped rather than queued, so edits made
            // mid-load wait for the next change or reload request.
            if(!loadingInProgress) {
                lastChangeTime = System.currentTimeMillis();
                startLoading(ContactManagerService.this);
            }
        }
    };

    static void startLoading(final ContactManagerService rs){
        // The check and the set happen together under the lock, so two near-simultaneous callers
        // cannot both start a thread.
        synchronized (rs) {
            if(rs.loadingInProgress)
                return;
            rs.loadingInProgress = true;
        }
            new Thread(new Runnable() { @Override public void run() {
                // The flag is already set before the thread starts.
                rs.loadingInProgress = true;
                Log.d("ContactManagerService","loadContactDataInLocalDB()");
                try {
                    long start = System.currentTimeMillis();
                    String[] projection;
                    // PHOTO_URI exists only from API 11 on, so older devices ask for PHOTO_ID in
                    // the same last column instead.
                    if (android.os.Build.VERSION.SDK_INT > 10) {
                        projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
                    } else {
                        projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
                    }
                    Log.d("ContactManagerService","Data load started");
                    // Only phone rows whose contact has a number are read.
                    Cursor phoneCursor = rs.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, null);
                    int savedCount = 0;
                    if (phoneCursor != null) {
                        Log.w("ContactManagerService", "Contact loading time: " + (System.currentTimeMillis() - start) + " readCount: " + phoneCursor.getCount());
                        start = System.currentTimeMillis();
                        // syncContacts consumes the cursor and returns the count that is logged as
                        // inserted.
                        savedCount = DataHelper.getInstance(rs).syncContacts(phoneCursor);
                        Log.d("ContactManagerService","Data load finished");
                        Log.w("ContactManagerService", "Contact saving time: " + (System.currentTimeMillis() - start) + " inserted: " + savedCount);
                    }
                }
                catch(Exception e){
                    rs.loadingInProgress = false;
                    e.printStackTrace();
                }
                // The flag is cleared and the signal is broadcast even after a failed load, so
                // listeners still hear that loading ended.
                rs.loadingInProgress = false;
                EventBroadcaster.broadcast("TYPE_CONTACT_INFO_LOADED_SIGNAL");
            } }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ContactManagerService","onStartCommand()");
        if(intent!=null && intent.getExtras()!=null){
            if(intent.getExtras().containsKey("reload_contacts")) {
                if(!loadingInProgress){
                    Log.d("ContactManagerService","loading data from onStartCommand()");
                    // The 1000 ms delay lets the current start settle, and startLoading checks the
                    // flag again when the delay ends.
                    handler.postDelayed(new Runnable(){ @Override public void run() { startLoading(ContactManagerService.this); } },1000);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("ContactManagerService","onTaskRemoved()");
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // FLAG_ONE_SHOT makes the pending intent usable only once, for this single restart.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME fires 100 ms after removal without waking a sleeping device.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

}
