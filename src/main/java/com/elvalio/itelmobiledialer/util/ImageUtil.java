package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Round avatars for contact lists, chat headers and notifications. A picture is read from a
 * content:// / file:// URI or a file path off the main thread; while it loads, and when there is
 * none, the view shows the placeholder: a given drawable, or a coloured circle with the name's
 * first letter (the colour follows the name, so a person keeps one colour).
 */
public final class ImageUtil {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int SIZE = 128;
    private static final int[] COLOURS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    private ImageUtil() {
    }

    /** Loads {@code uri} into {@code view}, a letter avatar of {@code name} meanwhile and on failure. */
    public static void loadImage(Context context, String uri, ImageView view, String name) {
        Bitmap placeholder = letterAvatar(name);
        load(context, uri == null ? null : Uri.parse(uri), view, () -> view.setImageBitmap(placeholder));
    }

    /** Loads {@code uri} into {@code view}, drawable {@code placeholderRes} meanwhile and on failure. */
    public static void loadImage(Context context, String uri, ImageView view, int placeholderRes) {
        load(context, uri == null ? null : Uri.parse(uri), view, () -> view.setImageResource(placeholderRes));
    }

    public static void loadImage(Context context, Uri uri, ImageView view, int placeholderRes) {
        load(context, uri, view, () -> view.setImageResource(placeholderRes));
    }

    /** Same as {@link #loadImage(Context, String, ImageView, String)}; the contact screens' name. */
    public static void loadContactImage(Context context, String uri, ImageView view, String name) {
        loadImage(context, uri, view, name);
    }

    /** Same as {@link #loadImage(Context, String, ImageView, String)}; the share screens' name. */
    public static void loadAvatar(Context context, String uri, ImageView view, String name) {
        loadImage(context, uri, view, name);
    }

    private static void load(Context context, Uri uri, ImageView view, Runnable placeholder) {
        placeholder.run();
        view.setTag(uri);
        if (uri == null || uri.toString().length() == 0) {
            return;
        }
        final Context app = context.getApplicationContext();
        LOADER.execute(() -> {
            Bitmap bitmap = decode(app, uri);
            MAIN.post(() -> {
                // a recycled row may have been given another picture meanwhile
                if (bitmap != null && uri.equals(view.getTag())) {
                    view.setImageBitmap(toRoundBitmap(bitmap));
                }
            });
        });
    }

    private static Bitmap decode(Context context, Uri uri) {
        if (uri.getScheme() == null) {
            return BitmapFactory.decodeFile(uri.getPath());
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The picture cut to a circle (centre square of it), as the avatars are shown. */
    public static Bitmap toRoundBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    /** Same as {@link #toRoundBitmap}; the name the push notifications call. */
    public static Bitmap prepareAvatar(Bitmap source) {
        return toRoundBitmap(source);
    }

    /** A coloured circle with the first letter of {@code name} ("#" without one). */
    static Bitmap letterAvatar(String name) {
        String n = name == null ? "" : name.trim();
        String letter = n.length() > 0 && Character.isLetter(n.charAt(0)) ? n.substring(0, 1).toUpperCase() : "#";
        Bitmap out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOURS[Math.abs(n.hashCode() % COLOURS.length)]);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SIZE / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(letter, SIZE / 2f, SIZE / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return out;
    }
}
