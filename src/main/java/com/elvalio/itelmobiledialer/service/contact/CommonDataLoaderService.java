/*
 * Keeps the shared DialerCache maps filled from three sources: the subscriber table, a phone-book
 * search and the block list. It refreshes them when their content URIs change. onCreate registers
 * one ContentObserver per source, plus one on the group table, then queues one load of each on the
 * main-thread handler. onStartCommand queues further loads when asked through intent extras. Each
 * loader clears its maps before it refills them. The subscriber and contact loaders then send a
 * local broadcast on the dashboard action so screens can re-read the cache, and subscriber reloads
 * are throttled to one per 3 seconds.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;
import com.elvalio.itelmobiledialer.xdatabase.SubscriberDb;
import com.elvalio.itelmobiledialer.xdatabase.UriConstants;

import java.util.ArrayList;

public class CommonDataLoaderService extends Service {
    DebugLogger logger = new DebugLogger("CommonDataLoaderServiceLog");
    Handler handler;
    /**
     * Set to true only around the initial loads queued in onCreate; while one is true, the
     * matching observer does not start a reload.
     */
    boolean loadingSubscriberInfo = false;
    boolean loadingContactInfo = false;
    boolean loadingBlockedContacts = false;
    /**
     * While true, group-table changes do not call onDataChanged.
     */
    private static boolean reloading = false;
    /**
     * With a null Handler, this observer's onChange runs on the notifying binder thread instead of
     * the main thread.
     */
    private final ContentObserver cacheObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes made by this app itself also trigger a reload.
            return true;
        }
        @Override
        public void onChange(boolean selfChange){
            try {
                super.onChange(selfChange);
                // Exceptions are caught so that a failing refresh never propagates out of the
                // observer callback.
                if(!reloading){
                    onDataChanged();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Wall-clock time in milliseconds of the last subscriber load that actually ran; 0 means the
     * next call skips the 3-second check.
     */
    long lastSubscriberLoadTime = 0;
    /** A reload asked within the 3 seconds is waiting to run. */
    volatile boolean subscriberReloadPending = false;
    /**
     * Posting to the main looper makes onChange run on the same thread as the handler-posted
     * loads, so the loads never overlap one another.
     */
    private final ContentObserver subscriberInfoObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange){
            try {
                super.onChange(selfChange);
                if(!loadingSubscriberInfo) {
                    loadSubscriberInfo(CommonDataLoaderService.this);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange){
            try {
                super.onChange(selfChange);
                if(!loadingContactInfo) {
                    loadContactInfo(CommonDataLoaderService.this);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    private final ContentObserver blockedContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange){
            try {
                super.onChange(selfChange);
                if(!loadingBlockedContacts) {
                    loadBlockedContacts(CommonDataLoaderService.this);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    @Override
    public void onCreate(){
        super.onCreate();
        handler = new Handler(getMainLooper());
        // Observers are registered before the initial loads are queued, so a change made while
        // loading still causes a refresh.
        getContentResolver().registerContentObserver(UriConstants.subscriberUri,true,subscriberInfoObserver);
        try{
            // A failure registering on the phone-book URI is caught, so the other observers and
            // the initial loads are still set up.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,true,contactObserver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        getContentResolver().registerContentObserver(UriConstants.blockUri,true,blockedContactsObserver);
        getContentResolver().registerContentObserver(UriConstants.groupTableUri,true, cacheObserver);
        try {
            logger.log("loadAll");
            // Each load is posted on its own, so they run one after another on the main thread in
            // this order after onCreate returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingSubscriberInfo = true;
                    loadSubscriberInfo(CommonDataLoaderService.this);
                    loadingSubscriberInfo = false;
                }
            });
            handler.post(new Runnable(){
                @Override
                public void run(){
                    loadingContactInfo = true;
                    loadContactInfo(CommonDataLoaderService.this);
                    loadingContactInfo = false;
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingBlockedContacts = true;
                    loadBlockedContacts(CommonDataLoaderService.this);
                    loadingBlockedContacts = false;
                }
            });
            handler.post(this::onDataChanged);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public void onDestroy(){
        getContentResolver().unregisterContentObserver(subscriberInfoObserver);
        getContentResolver().unregisterContentObserver(contactObserver);
        getContentResolver().unregisterContentObserver(blockedContactsObserver);
        getContentResolver().unregisterContentObserver(cacheObserver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && intent.getExtras()!=null)
        {
            // Only the presence of the key matters, not its value; contact data reloads both
            // subscribers and phone-book data, and the blocked-contacts key is checked only when
            // the first key is absent.
            if(intent.getExtras().containsKey("RELOAD_CONTACT_DATA")){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadSubscriberInfo(CommonDataLoaderService.this);
                    }
                });
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        loadContactInfo(CommonDataLoaderService.this);
                    }
                });
            }
            else if(intent.getExtras().containsKey("RELOAD_BLOCKED_CONTACT_DATA")){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        loadBlockedContacts(CommonDataLoaderService.this);
                    }
                });
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which the check above tolerates.
        return START_STICKY;
    }

    private void onDataChanged() {
    }

    static void loadSubscriberInfo(CommonDataLoaderService rs){
        try {
            long curtime = System.currentTimeMillis();
            // a reload requested within 3 seconds of the last one runs once those 3 seconds are
            // over (one for all asked meanwhile), so a subscriber added then still reaches the cache
            if(rs.lastSubscriberLoadTime!=0){
                // Example: with the last load at t=10000 and a call at t=11200, the gap is 1200
                // ms, so one rerun is posted after 3000-1200 = 1800 ms, at t=13000. Further calls
                // before then only return early.
                if(curtime-rs.lastSubscriberLoadTime<3000){
                    if(!rs.subscriberReloadPending){
                        rs.subscriberReloadPending = true;
                        rs.handler.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                rs.subscriberReloadPending = false;
                                // Resetting the time to 0 makes the delayed call skip the throttle
                                // check and load at once.
                                rs.lastSubscriberLoadTime = 0;
                                loadSubscriberInfo(rs);
                            }
                        },3000-(curtime-rs.lastSubscriberLoadTime));
                    }
                    return;
                }
            }
            // The time is stamped before the query, so the 3-second window counts from the start
            // of this load.
            rs.lastSubscriberLoadTime = System.currentTimeMillis();
            rs.logger.log("loadSubscriberInfo");
            // photoIds is not cleared here, so its entries stay from earlier loads unless a number
            // is written again.
            DialerCache.groupMembers.clear();
            DialerCache.contactNames.clear();
            Cursor cursor = SubscriberDb.SubscriberQuery.getLookupCursor();
            try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    // contactNames maps each number to its lookup key; if a number appears twice,
                    // the later row wins.
                    DialerCache.contactNames.put(number, lookupKey);
                    if(!TextUtils.isEmpty(lookupKey)){
                        DialerCache.photoIds.put(number, lookupKey);
                    }
                    // groupMembers maps a lookup key to every number sharing it, e.g. rows
                    // (k1,"100") and (k1,"200") give k1 -> ["100","200"]. A key present with a
                    // null list gets a fresh list, the same as a missing key.
                    if (DialerCache.groupMembers.containsKey(lookupKey)) {
                        if (DialerCache.groupMembers.get(lookupKey) != null) {
                            DialerCache.groupMembers.get(lookupKey).add(number);
                        } else {
                            ArrayList<String> members = new ArrayList<String>();
                            members.add(number);
                            DialerCache.groupMembers.put(lookupKey, members);
                        }
                    } else {
                        ArrayList<String> members = new ArrayList<String>();
                        members.add(number);
                        DialerCache.groupMembers.put(lookupKey, members);
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The loaded signal is sent 3 seconds after the load finishes rather than at once.
            rs.handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    // LocalBroadcastManager delivers only inside this process, to receivers
                    // registered for this action.
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                    intent.putExtra("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL",true);
                    LocalBroadcastManager.getInstance(rs).sendBroadcast(intent);
                    rs.logger.log("loadSubscriberInfo sending TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL");
                }
            },3000);
          }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    static void loadContactInfo(CommonDataLoaderService rs){
        try {
            rs.logger.log("loadContactInfo");
            // All three maps are keyed by processed_number: labels gets photo_uri, callerTypes
            // gets lookup_key, and displayNames gets name. If numbers repeat, the last row wins.
            DialerCache.labels.clear();
            DialerCache.callerTypes.clear();
            DialerCache.displayNames.clear();
            // The phone book is queried with an empty search string.
            Cursor cursor = ContactStore.ContactQuery.searchPhoneBook("");
            try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String lookup = cursor.getString(cursor.getColumnIndex("lookup_key"));
                    String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    DialerCache.labels.put(processedNumber, photoUri);
                    DialerCache.callerTypes.put(processedNumber, lookup);
                    DialerCache.displayNames.put(processedNumber, name);
                }
                while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The contact signal follows the load after 100 ms, far sooner than the 3-second delay
            // on the subscriber signal.
            rs.handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                    intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL",true);
                    LocalBroadcastManager.getInstance(rs).sendBroadcast(intent);
                    rs.logger.log("loadContactInfo sending TYPE_CONTACT_INFO_LOADED_SIGNAL");
                }
            },100);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    static void loadBlockedContacts(CommonDataLoaderService rs){
        try {
            rs.logger.log("loadBlockedContacts");
            // seenNumbers is rebuilt from scratch from the block table. Unlike the other loaders,
            // no broadcast follows.
            DialerCache.seenNumbers.clear();
            Cursor cursor = BlockContactDb.getBlockedContacts();
            try {
            if(cursor != null && cursor.moveToFirst()){
                do{
                    // The block table's own number: the joined contact's processed_number is
                    // null for a blocked number that is not in the phone book.
                    String processed = cursor.getString(cursor.getColumnIndex("number"));
                    DialerCache.seenNumbers.add(processed);
                }while(cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
