/*
 * Supplies the task executor for Android architecture components. Disk work runs on a fixed pool
 * of two threads, and main-thread posts go through a Handler on the main looper that is created on
 * first use.
 */
package com.belribex.template;

import android.arch.core.executor.TaskExecutor;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务Task执行类
 */
public final class ThreadTaskExecutor extends TaskExecutor {
  private volatile Handler mainHandler;
  private final Object lock = new Object();
  private ExecutorService backgroundPool = Executors.newFixedThreadPool(2);

  @Override
  public final void executeOnDiskIO(Runnable r) {
    backgroundPool.execute(r);
  }

  @Override
  public final void postToMainThread(Runnable r) {
    if (mainHandler == null) {
      synchronized (lock) {
        // Checked again under the lock, with a volatile field, so that concurrent first calls
        // create only one Handler.
        if (mainHandler == null) {
          mainHandler = new Handler(Looper.getMainLooper());
        }
      }
    }
    mainHandler.post(r);
  }

  @Override
  public final boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
}
