package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp conversion for the media grids, which size their tiles from the screen width,
 * and for the dial pad screen, which sizes its key pad from the screen height.
 */
public final class DimensionUtil {
    static int screenWidth;
    static int screenHeight;

    private DimensionUtil() {
    }

    /** Reads the screen size once into screenWidth and screenHeight. */
    static void initDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
