/*
 * Passes page objects to a LeakCanary reference watcher when the static watcher is non-null; with
 * no watcher or a null object, the call does nothing.
 */
package com.belribex.template;

import android.support.v4.app.Fragment;

import com.squareup.leakcanary.RefWatcher;

public final class LeakWatcher {
    //内存泄漏检测
    private static RefWatcher refWatcher;

    public static void watch(Fragment obj) {
        if (refWatcher != null && obj != null) {
            refWatcher.watch(obj);
        }
    }
}
