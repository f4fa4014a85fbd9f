/*
 * Configures Analytics reporting, installs a chained uncaught-exception handler, and wraps
 * logging, user-data and exception reports so that their failures stay inside this class. When
 * Analytics asks for extra parameters for a report body, the provider built in init runs
 * buildLogPayload. That method turns the static entries list into numbered url parameters and
 * prefers entries whose body is not JSON.
 */
package com.belribex.template;

import android.content.Context;

import com.belribex.templateandroid.BelribexApplication;
import com.belribex.templateandroid.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppLogger {

    public static final class LogEntry {
        public String  url;
        public String  body;
        public long    timestamp;
    }

    private static final List<LogEntry> entries  = new ArrayList<LogEntry>(5);
    private static long                 ttlMillis    = 86400000;

    public static void init(Context ctx, String appId, String channel) {
        Analytics.AnalyticsConfig config = new Analytics.AnalyticsConfig();
        config.setChannel(channel);
        config.enableLogging();
        config.setParamProvider(new Analytics.ParamProvider() {
            @Override
            public final synchronized Map<String, String> getParams(String body) {
                HashMap<String, String> params = null;
                try {
                    params = buildLogPayload(body);
                }
                catch (Exception e) {
                    params = null;
                }
                catch (Error e) {
                    params = null;
                }
                if (params != null && !params.isEmpty()) {
                    return params;
                }
                return null;
            }
        });
        Analytics.init(ctx, appId, config);
        ReporterInit.init();

        // Installed after Analytics.init and ReporterInit.init, so the chain's previous handler is
        // whatever default those calls left in place.
        Thread.setDefaultUncaughtExceptionHandler(new ChainedExceptionHandler());

        try {
            putUserData(ctx, "defaultHandler", Thread.getDefaultUncaughtExceptionHandler().toString());
        } catch (Exception ignored) {

        }
    }

    public static void reportDeviceUuid() {
        DeviceInfo deviceInfo = BelribexApplication.getDeviceInfo();
        if (deviceInfo != null) {
            try {
                Analytics.reportUuid(deviceInfo.getUuid());
            } catch (Exception ignored) {

            }
        }
    }

    public static void putUserData(Context ctx, String key, String value) {
        // [a-zA-Z[0-9]] is a class union of letters and digits, so "defaultHandler" passes while
        // "default_handler" or an empty key throws; a null key throws NullPointerException.
        if (!key.matches("[a-zA-Z[0-9]]+")) {
            throw new IllegalArgumentException("putUserData key should match [a-zA-Z[0-9]] : " + key);
        }
        try {
            Analytics.putUserData(ctx, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logInfo(String tag, String msg) {
        try {
            LogSink.info(tag, msg);
        } catch (Exception e) {

        }
    }

    public static void logWarning(String tag, String msg) {
        try {
            LogSink.warning(tag, msg);
        } catch (Exception e) {

        }
    }



    private static HashMap<String, String> buildLogPayload(String body) {
        // Adds parameters only when entries exist and the report body mentions com.google.gson;
        // otherwise the null return makes getParams return null as well.
        if (!entries.isEmpty() && body.contains("com.google.gson")) {
            HashMap<String, String> params = new HashMap<String, String>();
            int sz = entries.size();
            // Prefer entries whose body is not valid JSON; fall back to all entries
            for (int i = 0; i < sz; ++i) {
                LogEntry entry = entries.get(i);
                if (entry != null && !isJsonUrl(entry)) {

                    putLogEntry(i, entry, params);
                }
            }
            // Runs only when the first pass added nothing, because every entry was null or parsed
            // as JSON; it then adds every non-null entry and skips any that fail.
            if (params.size()==0){
                for (int i = 0; i < sz; ++i) {
                    LogEntry entry = entries.get(i);
                    if (entry != null) {

                        try {
                            putLogEntry(i, entry, params);
                        }catch (Exception | Error e){

                        }
                    }
                }
            }
            return params;
        }
        return null;
    }

    /**
     * True only when the body is bracketed as an object or array and also parses as one, so
     * "{oops}" counts as not JSON; a null body throws into the catch and also gives false.
     */
    private static boolean isJsonUrl(LogEntry entry) {
        boolean handled = false;
        try {

            if (entry.body.startsWith("{")) {
                if (entry.body.endsWith("}")) {
                    JSONObject jObj = new JSONObject(entry.body);
                    handled = true;
                }

            } else if (entry.body.startsWith("[")) {
                if (entry.body.endsWith("]")) {

                    JSONArray jArr = new JSONArray(entry.body);
                    handled = true;
                }
            }
        } catch (Exception e) {}
        return handled;
    }

    private static void putLogEntry(int i, LogEntry entry, HashMap<String, String> params) {
        // Wraps timestamp, url and body in arrow markers and ends with a newline. Above 29500
        // characters the middle is replaced by a marker holding the full length, so a
        // 40000-character entry keeps characters 0-13999 and 26000-39999.
        String entryStr = ">>>" + entry.timestamp + "<<<" + entry.url + ">>>>>" + entry.body + "<<<<<\n";
        int entrysz = entryStr.length();
        if (entrysz > 29500) {
            String logCut = entryStr.substring(0, 14000) + ".a.c.m.e(" + entrysz + ")" +
                    entryStr.substring(entrysz - 14000);
            params.put("url" + i, logCut);
        } else {
            params.put("url" + i, entryStr);
        }
    }

    public static void reportException(Throwable ex) {
        try {
            Analytics.reportException(ex, Thread.currentThread());
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
    }

    public static final class ChainedExceptionHandler
            implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler previousHandler;

        public ChainedExceptionHandler() {
            // Captured at construction, so building the handler before installing it lets it chain
            // to the old default rather than to itself.
            this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            // A TimeoutException whose message mentions finalize() timed out is logged and not
            // passed on. Every other throwable goes to the previous handler, and nothing more
            // happens when there was none.
            if (e instanceof TimeoutException) {
                String msg = e.getLocalizedMessage();
                if (msg != null && msg.contains("finalize() timed out")) {
                    logWarning("UEH", "Custom UEH handles finalize() timed out.");
                    return;
                }
            }

            if (this.previousHandler != null) {
                logWarning("UEH", "Custom UEH pass ex to default UEH : " + e);
                this.previousHandler.uncaughtException(t, e);
            }
        }
    }
}
