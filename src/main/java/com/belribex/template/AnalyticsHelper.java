/*
 * Wraps the StatsAgent statistics calls in static methods: init starts the agent with a string
 * resource and the app channel, onResume and onPause forward lifecycle events, and the two event
 * methods record custom events.
 */
package com.belribex.template;

import android.content.Context;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.BelribexApplication;

public class AnalyticsHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private AnalyticsHelper() {

    }

    private static final String TAG = "bdo";

    private static void initAnalytics(Context context) {
        String umAppKey =context.getString(R.string.ex);
        StatsAgent.ScenarioType mode = StatsAgent.ScenarioType.E_UM_NORMAL;    //普通统计场景类型
        // The channel from BelribexApplication is passed so statistics can be split by distribution
        // channel.
        StatsAgent.start(new StatsAgent.Config(context, umAppKey, BelribexApplication.getChannel(), mode));
    }

    public static void init(Context context) {
        initAnalytics(context);
    }

    public static void onResume(Context context) {
        StatsAgent.onResume(context);
    }

    public static void onPause(Context context) {
        StatsAgent.onPause(context);
    }

    /**
     * Any exception thrown while recording an event is swallowed, so a failing statistics call
     * never reaches the caller.
     */
    public static void onEvent(Context context, String strEvent) {
        try {
            StatsAgent.onEvent(context, strEvent);
        } catch (Exception ignored) {
        }
    }

    public static void onEventWithLabel(Context context, String aEvent, String strLabel) {
        try {
            StatsAgent.onEvent(context, aEvent, strLabel);
        } catch (Exception ignored) {
        }
    }

}
