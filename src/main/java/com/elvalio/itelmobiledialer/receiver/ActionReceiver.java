/*
 * On any broadcast it receives, asks for audio to stop through IntentUtil with a fixed message,
 * then logs a warning; nothing is read from the intent.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.IntentUtil;

public class ActionReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentUtil.sendAudioStopRequest(context, "Some Message");
        Log.w("Notification", "Send broadcast from action receiver");
    }
}
