/*
 * Forwards any received broadcast, whatever its action or extras, as a TYPE_NETWORK_STATE_CHANGED
 * event through EventBroadcaster.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        EventBroadcaster.broadcast("TYPE_NETWORK_STATE_CHANGED");
    }
}
