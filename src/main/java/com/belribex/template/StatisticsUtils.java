package com.belribex.template;

import android.content.Context;

/**
 * AnalyticsHelper's event call under the name the edit screen uses.
 */
public final class StatisticsUtils {

    private StatisticsUtils() {
    }

    public static void onEvent(Context context, String event) {
        AnalyticsHelper.onEvent(context, event);
    }
}
