/*
 * After a call, turns off Bluetooth SCO routing if it is active, clears the static
 * DialerService.isCallEnded flag and puts the AudioManager back into MODE_NORMAL.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.media.AudioManager;

/**
 * Returns the audio routing to normal mode and clears call-ended state.
 */
public final class AudioResetRunnable implements Runnable {
    final DialerService service;

    public AudioResetRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // SCO is switched off and stopped only when it is on, so a call without a headset changes
        // nothing but the mode.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        DialerService.isCallEnded = false;
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
