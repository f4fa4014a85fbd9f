/*
 * Reads the screen's width and height in pixels from the context's resource display metrics, with
 * no window or view needed.
 */
package com.belribex.template;

import android.content.Context;

/**
 * Screen size in pixels.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
