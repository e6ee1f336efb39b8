/*
 * A broadcast receiver whose onReceive returns without reading its context or intent.
 */
package com.elvalio.itelmobiledialer.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartBackupIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
