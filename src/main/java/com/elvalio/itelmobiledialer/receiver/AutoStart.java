/*
 * Launches the splash screen when a broadcast arrives, but only if the "autostart" flag in the
 * "SalamDialer" preferences is true; otherwise it does nothing.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Boolean autostart = false;
        // If the stored "autostart" value is not a boolean, getBoolean throws ClassCastException
        // and the flag keeps its default of false.
        try {
            SharedPreferences preferences = context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
            autostart = preferences.getBoolean("autostart", false);
        } catch (ClassCastException cce) {
        }

        if (autostart) {
            Intent i = new Intent(context, SplashScreenActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // A receiver's context is not an activity, so starting one from here needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

}
