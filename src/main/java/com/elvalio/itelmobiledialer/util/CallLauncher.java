package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Starts a call from a screen by asking DialerService over its GUI action (IntentUtil), so the
 * screens need no handle on the service. A paid call goes out through the operator (app-out), a
 * free one over the app.
 */
public final class CallLauncher {
    private CallLauncher() {
    }

    public static void startCall(Context context, String number, boolean paid) {
        if (paid) {
            IntentUtil.sendStartPaidCall(context, number);
        } else {
            IntentUtil.sendStartCall(context, number);
        }
    }

    public static void startCall(Context context, String number) {
        startCall(context, number, false);
    }

    public static void startAudioCall(Context context, String number) {
        startCall(context, number, false);
    }

    public static void startVideoCall(Context context, String number) {
        IntentUtil.sendStartVideoCall(context, number);
    }
}
