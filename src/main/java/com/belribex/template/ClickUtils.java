package com.belribex.template;

import android.os.SystemClock;

/**
 * Tells a second click that follows the last one within 500 ms.
 */
public final class ClickUtils {

    private static final long INTERVAL_MS = 500;
    private static long lastClickTime;

    private ClickUtils() {
    }

    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}
