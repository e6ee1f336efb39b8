/*
 * Handles a broadcast by logging a warning and asking IntentUtil to stop audio, as ActionReceiver
 * does; the intent must carry extras, since they are read first.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.IntentUtil;

public class NotificationDismissBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getExtras().getInt("com.my.app.notificationId");
        Log.w("Notification", "Stop intent called");
        IntentUtil.sendAudioStopRequest(context, "someMessage");
    }

}
