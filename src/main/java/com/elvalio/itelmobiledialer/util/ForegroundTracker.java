package com.elvalio.itelmobiledialer.util;

/**
 * Process-wide state of what the user sees: how many of the app's screens are resumed (each
 * screen pairs activityResumed in onResume with activityPaused in onPause), and when the running
 * video stream started (set by the video packetizers).
 */
public final class ForegroundTracker {
    public static volatile long videoStartTime;
    private static int resumedActivities;

    private ForegroundTracker() {
    }

    public static synchronized void activityResumed() {
        resumedActivities++;
    }

    public static synchronized void activityPaused() {
        resumedActivities--;
    }
}
