package com.elvalio.itelmobiledialer.ims;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread of the chats: work handed over by timers, upload results and list
 * refreshes runs here in order, off the main thread.
 */
public final class ImsExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ims-executor");
        thread.setDaemon(true);
        return thread;
    });

    private ImsExecutor() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
