/*
 * Stand-in for CropImageActivity of Android-Image-Cropper (not served here). It shows nothing:
 * it decodes the source picture, cuts the centre to the asked aspect ratio, scales it down to the
 * requested size, writes it to the output uri (or a cache file) and returns RESULT_OK with the
 * written uri; an unreadable source returns the error.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library's activity, shows no crop window: it cuts the centre to the asked aspect
 * ratio at once, scales down to the requested size, writes the picture and finishes.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent reply = new Intent();
        try {
            Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
            Uri output = request.getParcelableExtra(CropImage.EXTRA_OUTPUT);
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            Bitmap bitmap;
            try (InputStream in = "file".equals(source.getScheme())
                    ? new FileInputStream(source.getPath()) : getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                throw new IllegalArgumentException("not a picture: " + source);
            }
            bitmap = crop(bitmap, request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            bitmap = scaleDown(bitmap, request.getIntExtra(CropImage.EXTRA_WIDTH, 0),
                    request.getIntExtra(CropImage.EXTRA_HEIGHT, 0));
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    request.getStringExtra(CropImage.EXTRA_FORMAT));
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                bitmap.compress(format, 90, out);
            }
            reply.putExtra(CropImage.EXTRA_RESULT_URI, output);
            setResult(RESULT_OK, reply);
        } catch (Exception e) {
            reply.putExtra(CropImage.EXTRA_ERROR, String.valueOf(e.getMessage()));
            // A failure ends with RESULT_CANCELED plus the message, whereas the library's activity
            // returns its separate error result code 204.
            setResult(RESULT_CANCELED, reply);
        }
        finish();
    }

    private static Bitmap crop(Bitmap bitmap, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cropW = Math.min(w, h * aspectX / aspectY);
        int cropH = Math.min(h, cropW * aspectY / aspectX);
        return Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxW, int maxH) {
        if (maxW <= 0 || maxH <= 0 || bitmap.getWidth() <= maxW && bitmap.getHeight() <= maxH) {
            return bitmap;
        }
        float scale = Math.min(maxW / (float) bitmap.getWidth(), maxH / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
