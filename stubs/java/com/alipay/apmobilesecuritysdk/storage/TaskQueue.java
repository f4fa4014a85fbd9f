/*
 * Stand-in for the Alipay security SDK's task queue that QueueRunner drains: the shared task list,
 * and the call that marks the end of a run (logged).
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class TaskQueue {
    final List<Runnable> tasks = new ArrayList<Runnable>();

    void finishRunning() {
        Log.d("TaskQueue", "run finished, " + tasks.size() + " left");
    }
}
