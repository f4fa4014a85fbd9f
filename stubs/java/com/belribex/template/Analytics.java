/*
 * Stand-in for the crash-reporting SDK (a Bugly CrashReport-style reporter) that AppLogger calls.
 * It writes what it receives to the Android log (tag "Analytics"); on init it installs its
 * uncaught-exception handler, which, like reportException, logs the crash with the extra
 * parameters that the app's ParamProvider gives for it, then hands the crash on.
 */
package com.belribex.template;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Analytics {

    private static final String TAG = "Analytics";
    private static AnalyticsConfig config;

    public interface ParamProvider {
        Map<String, String> getParams(String crashText);
    }

    public static final class AnalyticsConfig {
        String channel;
        boolean logging;
        ParamProvider paramProvider;

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void enableLogging() {
            this.logging = true;
        }

        public void setParamProvider(ParamProvider provider) {
            this.paramProvider = provider;
        }
    }

    private Analytics() {
    }

    public static void init(Context context, String appId, AnalyticsConfig analyticsConfig) {
        config = analyticsConfig;
        Log.i(TAG, "init appId=" + appId + " channel=" + analyticsConfig.channel + " logging=" + analyticsConfig.logging);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log("crash", e, t);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    public static void reportUuid(String uuid) {
        Log.i(TAG, "reportUuid " + uuid);
    }

    public static void putUserData(Context context, String key, String value) {
        Log.i(TAG, "putUserData " + key + "=" + value);
    }

    public static void reportException(Throwable e, Thread thread) {
        log("reportException", e, thread);
    }

    private static void log(String what, Throwable e, Thread thread) {
        String crashText = Log.getStackTraceString(e);
        Map<String, String> params = config != null && config.paramProvider != null
                ? config.paramProvider.getParams(crashText) : null;
        Log.e(TAG, what + " on " + thread.getName() + " params=" + params + "\n" + crashText);
    }
}
