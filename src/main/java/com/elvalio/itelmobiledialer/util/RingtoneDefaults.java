package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * The ringer of incoming calls: the service keeps one, sets {@link #ringtone} and posts
 * {@link #ringRunnable} to start ringing, and cancels both to stop. Also the default ringtone
 * that the settings screens start from.
 */
public class RingtoneDefaults {
    /** Whether a call is ringing now; the service's guard against ringing twice. */
    public static volatile boolean isRinging;

    public final Context context;
    public final AudioManager audioManager;
    public final Vibrator vibrator;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The audio mode to go back to when ringing stops without a call (read when made). */
    public int previousMode;
    public Ringtone ringtone;

    /**
     * Plays {@link #ringtone}; where the tone does not loop by itself it is started again each
     * second while the call still rings.
     */
    public final Runnable ringRunnable = new Runnable() {
        @Override
        public void run() {
            Ringtone r = ringtone;
            if (!isRinging || r == null) {
                return;
            }
            if (!r.isPlaying()) {
                r.play();
            }
            handler.postDelayed(this, 1000);
        }
    };

    public RingtoneDefaults(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.previousMode = audioManager.getMode();
    }

    /** The phone's default ringtone, as a URI string. */
    public static String getDefaultRingtoneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    }

    public static String getDefaultRingtone() {
        return getDefaultRingtoneUri();
    }

    public static String getDefaultUri() {
        return getDefaultRingtoneUri();
    }

    /**
     * Vibration while ringing for the VIBRATION_IN_CALL setting (1 normal, 2 short, 3 long;
     * 0 means none and is not asked for): wait, vibrate, pause, in ms, repeated.
     */
    public static long[] getVibrationPattern(int setting) {
        switch (setting) {
            case 2:
                return new long[]{0, 300, 300};
            case 3:
                return new long[]{0, 2000, 1000};
            default:
                return new long[]{0, 1000, 1000};
        }
    }
}
