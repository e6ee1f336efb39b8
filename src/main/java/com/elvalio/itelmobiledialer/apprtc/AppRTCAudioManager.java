/*
 * Declares the audio device choices and audio manager lifecycle states as nested enums.
 */
package com.elvalio.itelmobiledialer.apprtc;

public final class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE;
    }

    public enum AudioManagerState {
        UNINITIALIZED, PREINITIALIZED, RUNNING,
    }
}
