/*
 * Stand-in for the crash-reporting SDK's native-crash module start that AppLogger calls; it logs
 * the call (tag "Analytics").
 */
package com.belribex.template;

import android.util.Log;

public final class ReporterInit {

    private ReporterInit() {
    }

    public static void init() {
        Log.i("Analytics", "ReporterInit.init");
    }
}
