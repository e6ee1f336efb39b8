package com.elvalio.itelmobiledialer.util;

/**
 * Holds the callback of the screen that is in front for background tasks; the chat screen sets
 * its own each time it is created or handed a new conversation.
 */
public final class SignalDispatcher {

    /** What a screen hands in to be told of finished tasks. */
    public interface TaskCallback {
    }

    private static volatile TaskCallback taskCallback;

    private SignalDispatcher() {
    }

    public static void setTaskCallback(TaskCallback callback) {
        taskCallback = callback;
    }
}
