/*
 * Stand-in for LightCompressor's VideoCompressor (JitPack only, not served here). It does no
 * re-encoding: the source video is copied through to the destination, reporting start, progress
 * and success (or failure) on a worker thread as the library does.
 */
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompressor {

    private VideoCompressor() {
    }

    /** Copies srcUri (or srcPath when the uri is null) to destPath; quality is not applied. */
    public static void start(Context context, Uri srcUri, String srcPath, String destPath,
                             CompressionListener listener, VideoQuality quality) {
        new Thread(() -> {
            listener.onStart();
            try (InputStream in = open(context, srcUri, srcPath);
                 OutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                listener.onProgress(100f);
                listener.onSuccess();
            } catch (Exception e) {
                new File(destPath).delete();
                listener.onFailure(String.valueOf(e.getMessage()));
            }
        }, "VideoCompressor").start();
    }

    private static InputStream open(Context context, Uri srcUri, String srcPath) throws Exception {
        if (srcUri != null && "file".equals(srcUri.getScheme())) {
            return new FileInputStream(srcUri.getPath());
        }
        if (srcUri != null && context != null) {
            return context.getContentResolver().openInputStream(srcUri);
        }
        return new FileInputStream(srcPath);
    }
}
