package com.elvalio.itelmobiledialer.ims;

/**
 * Where the voice message being played stands, so that other code can tell whether a chat is
 * playing audio (for example before a call takes the audio).
 */
public final class PlaybackTracker {
    private static volatile boolean playing;
    private static volatile int duration;
    private static volatile int position;

    private PlaybackTracker() {
    }

    public static void onProgress(int totalDuration, int currentPosition) {
        playing = true;
        duration = totalDuration;
        position = currentPosition;
    }

    public static void onStopped() {
        playing = false;
        position = 0;
    }

    public static boolean isPlaying() {
        return playing;
    }

    /** Share of the message played, 0 to 1. */
    public static float progress() {
        return duration <= 0 ? 0f : (float) position / duration;
    }
}
