/*
 * Stand-in for the crash-reporting SDK's log (a BuglyLog-style sink that attaches lines to crash
 * reports) that AppLogger calls; it writes the lines to the Android log.
 */
package com.belribex.template;

import android.util.Log;

public final class LogSink {

    private LogSink() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }
}
