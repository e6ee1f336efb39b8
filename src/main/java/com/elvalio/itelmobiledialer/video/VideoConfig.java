package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.elvalio.itelmobiledialer.util.AppContext;

/**
 * Whether video calls are offered: the service turns it on at start when the device has a camera,
 * and the user's setting "video_enabled" can turn it off. RtpSession adds the video line to an
 * offer only while it is on.
 */
public final class VideoConfig {
    public static volatile boolean enabled;

    private VideoConfig() {
    }

    /** A device without any camera cannot take part in a video call. */
    public static boolean isSupported() {
        if (AppContext.context == null) {
            return true;
        }
        PackageManager pm = AppContext.context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static void init(SharedPreferences preferences) {
        enabled = preferences.getBoolean("video_enabled", true);
    }
}
