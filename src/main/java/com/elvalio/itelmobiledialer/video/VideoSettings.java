package com.elvalio.itelmobiledialer.video;

/**
 * Settings the video sender shares across threads: the clock that RTP timestamps of a call count
 * from, so a restarted packetizer keeps the call's timeline, and whether video packets go out at
 * all (off while the call is on hold or the camera is off).
 */
public final class VideoSettings {
    /** Start of the call's video timeline in milliseconds; 0 lets the packetizer take the clock. */
    public static volatile long startTimestamp;
    /** Whether encoded video is sent to the peer. */
    public static volatile boolean sendVideoData = true;

    private VideoSettings() {
    }
}
