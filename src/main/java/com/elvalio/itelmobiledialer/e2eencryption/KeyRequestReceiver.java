/*
 * Turns requests for buddy or group keys into background sends. requestBuddyKey and
 * requestGroupKey post a local broadcast only when four conditions hold: the encryption mode isn't
 * 0, KeyPacketSender.provider is set, the database lacks keys for the id, and the id is non-empty.
 * The receiver, active between registerReceiver and unregisterReceiver, starts a new thread for
 * each broadcast, which calls the matching KeyPacketSender request method.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public final class KeyRequestReceiver {

    /**
     * One shared receiver; each matching intent gets its own thread, so the datagram send happens
     * off the thread that delivers broadcasts and repeated broadcasts send repeated requests.
     */
    public static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(android.content.Context context, android.content.Intent intent) {
            // Action strings and extra keys here must match those set in requestBuddyKey and
            // requestGroupKey.
            if ("get_public_key_for_buddy".equals(intent.getAction())) {
                String buddyName = intent.getStringExtra("user_name_of_buddy");
                Thread thread = new Thread(new BuddyKeyTask(buddyName));
                thread.start();
            } else if ("get_public_key_for_group".equals(intent.getAction())) {
                String groupId = intent.getStringExtra("group_id");
                Thread thread = new Thread(new GroupKeyTask(groupId));
                thread.start();
            }
        }
    };

    /**
     * Must run before the request methods are used; LocalBroadcastManager delivers only to
     * receivers registered when the broadcast is sent, so earlier broadcasts are lost.
     */
    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_public_key_for_buddy");
        filter.addAction("get_public_key_for_group");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Skips the request once keys are stored, so a number keeps being asked for only until
     * KeyRegistry saves its keys.
     */
    public static void requestBuddyKey(Context context, String buddyNumber) {
        if (NumberFormatter.getEncryptionMode() == 0) return;
        if (KeyPacketSender.provider != null) {
            if (!DataHelper.getInstance(context).hasBuddyKeys(buddyNumber)) {
                if (buddyNumber != null && buddyNumber.length() > 0) {
                    Intent intent = new Intent("get_public_key_for_buddy");
                    intent.putExtra("user_name_of_buddy", buddyNumber);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }

    public static void requestGroupKey(Context context, String groupId) {
        if (NumberFormatter.getEncryptionMode() == 0) return;
        if (KeyPacketSender.provider != null) {
            if (!DataHelper.getInstance(context).hasGroupKeys(groupId)) {
                if (groupId != null && groupId.length() > 0) {
                    Intent intent = new Intent("get_public_key_for_group");
                    intent.putExtra("group_id", groupId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Carries the group id onto the worker thread and holds no other state.
     */
    final static class GroupKeyTask implements Runnable {

        private String groupId;

        public GroupKeyTask(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public final void run() {
            KeyPacketSender.sendGroupKeyRequest(groupId);
        }
    }

    /**
     * Carries the buddy number onto the worker thread and holds no other state.
     */
    final static class BuddyKeyTask implements Runnable {

        private String buddyName;

        public BuddyKeyTask(String buddyName) {
            this.buddyName = buddyName;
        }

        @Override
        public final void run() {
            KeyPacketSender.sendBuddyKeyRequest(buddyName);
        }
    }

}
