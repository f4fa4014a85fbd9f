package com.belribex.template;

import android.app.Activity;
import android.util.Log;

/**
 * Page hooks of BaseActivity and BaseFragment3: logs each page opened and starts the activity's
 * analytics session on resume and ends it on pause.
 */
public final class PageStatHelper {

    /** Marks a page that reports through this helper. */
    public interface PageStatListener {
    }

    private PageStatHelper() {
    }

    public static void onCreate(Object page) {
        Log.d("PageStatHelper", "page " + page.getClass().getSimpleName());
    }

    public static void onResume(Object page) {
        if (page instanceof Activity) {
            AnalyticsHelper.onResume((Activity) page);
        }
    }

    public static void onPause(Object page) {
        if (page instanceof Activity) {
            AnalyticsHelper.onPause((Activity) page);
        }
        Log.d("PageStatHelper", "page left " + page.getClass().getSimpleName());
    }
}
