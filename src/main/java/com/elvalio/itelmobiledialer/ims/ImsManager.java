package com.elvalio.itelmobiledialer.ims;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs small jobs of the messaging screens and workers on the main thread (toasts, playback
 * refresh), in the order they are posted.
 */
public final class ImsManager {

    private static final ImsManager instance = new ImsManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImsManager getInstance() {
        return instance;
    }

    public void post(Runnable job) {
        mainHandler.post(job);
    }
}
