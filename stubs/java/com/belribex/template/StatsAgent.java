/*
 * Stand-in for the usage-analytics SDK (an Umeng MobclickAgent-style agent) that AnalyticsHelper
 * calls: it writes every call it receives to the Android log, tag "StatsAgent".
 */
package com.belribex.template;

import android.content.Context;
import android.util.Log;

/**
 * Every call here only writes a line to the Android log: no session or event is stored or sent,
 * whereas Umeng's MobclickAgent records and uploads them.
 */
public final class StatsAgent {

    private static final String TAG = "StatsAgent";

    public enum ScenarioType {
        E_UM_NORMAL
    }

    public static final class Config {
        final String appKey;
        final String channel;
        final ScenarioType type;

        public Config(Context context, String appKey, String channel, ScenarioType type) {
            this.appKey = appKey;
            this.channel = channel;
            this.type = type;
        }
    }

    private StatsAgent() {
    }

    public static void start(Config config) {
        Log.i(TAG, "start appKey=" + config.appKey + " channel=" + config.channel + " scenario=" + config.type);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "onEvent " + event + " label=" + label);
    }
}
