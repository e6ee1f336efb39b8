package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the camera app writes a photo or video the user takes for the app. The screens allow
 * file:// uris (they relax the StrictMode VM policy before launching the camera).
 */
public final class CameraUtils {

    public enum MediaFileType {
        IMAGE,
        VIDEO
    }

    private CameraUtils() {
    }

    /** A new, not yet existing file in the app's external pictures (or movies) folder. */
    public static Uri getOutputMediaFileUri(MediaFileType type, Context context) {
        boolean image = type == MediaFileType.IMAGE;
        File dir = context.getExternalFilesDir(image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, (image ? "IMG_" : "VID_") + stamp + (image ? ".jpg" : ".mp4")));
    }
}
