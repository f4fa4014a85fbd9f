/*
 * Turns activity lifecycle callbacks into app-level events that subclasses override: entering the
 * app, resuming, going to the background, exiting and pressing home. A live-activity counter
 * detects the first creation and the last destruction. The names of the last paused and resumed
 * activities tell a switch between activities apart from the whole app leaving the foreground. A
 * home-key receiver is registered on the application context when the first activity is created
 * and unregistered when the last one is destroyed. The instance must be registered before the
 * first activity is created, or the counter misses activities created earlier.
 */
package com.belribex.template;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class AppPageListener implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "awx";
    /**
     * True from onEnterApp until the next resume, so the first onAppResume after entering reports
     * appStarted as true.
     */
    private boolean appStarted;
    private boolean appInBackground;
    private BroadcastReceiver homeKeyReceiver;
    /**
     * Non-null between an activity's pause and the next resume; onActivityStopped and the home
     * receiver use it to tell whether any activity is still in the foreground.
     */
    private String pausedActivityName;
    private String resumedActivityName;
    private AtomicInteger activityCount = new AtomicInteger(0);
    /**
     * Set when the last activity is destroyed only to be recreated for a configuration change, so
     * the following onActivityCreated does not treat the recreation as a fresh entry.
     */
    private boolean configChanging;

    public AppPageListener() {
    }

    public void onHomePressed() {
    }

    public void onEnterApp(Activity activity) {
    }

    public void onAppResume(Activity activity, boolean appStarted) {
    }

    public void onExitApp(Activity activity) {
    }

    public void onAppPause(Activity activity, boolean finishing) {
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        new StringBuilder().append(TAG).append(" onActivityCreated : ").append(activity.getClass().getName());
        boolean recreating = this.configChanging;
        this.configChanging = false;
        // Every creation is counted, but only the first live activity of a real start registers
        // the receiver and fires onEnterApp. During a recreation the receiver from before is still
        // registered.
        if (this.activityCount.getAndIncrement() == 0 && !recreating) {
            this.homeKeyReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                        String reason = intent.getStringExtra("reason");
                        // Reacts to the home reason only while an activity is resumed; after a
                        // pause, the stop path reports the app leaving instead.
                        if (reason != null && reason.equals("homekey") && AppPageListener.this.pausedActivityName == null) {
                            String tag = AppPageListener.TAG;
                            new StringBuilder().append(AppPageListener.TAG).append(" onHomePressed.");
                            AppPageListener.this.onHomePressed();
                        }
                    }

                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            activity.getApplicationContext().registerReceiver(this.homeKeyReceiver, intentFilter);
            this.appStarted = true;
            new StringBuilder().append(TAG).append(" onEnterApp.");
            this.onEnterApp(activity);
        }

    }

    public void onActivityStarted(Activity activity) {
        new StringBuilder().append(TAG).append(" onActivityStarted : ").append(activity.getClass().getName());
    }

    public void onActivityResumed(Activity activity) {
        String activityName = activity.getClass().getName();
        new StringBuilder().append(TAG).append(" onActivityResumed : ").append(activityName);
        this.pausedActivityName = null;
        this.resumedActivityName = activityName;
        // Example: after onEnterApp, appStarted is true, so the first resume calls
        // onAppResume(activity, true). After a later trip to the background, appInBackground makes
        // the next resume call onAppResume(activity, false). Ordinary switches between activities
        // leave both flags false and fire nothing.
        if (this.appInBackground || this.appStarted) {
            this.appInBackground = false;
            new StringBuilder().append(TAG).append(" onAppResume : ").append(this.appStarted).append(", ").append(this.resumedActivityName);
            this.onAppResume(activity, this.appStarted);
            this.appStarted = false;
        }

    }

    public void onActivityPaused(Activity activity) {
        String activityName = activity.getClass().getName();
        new StringBuilder().append(TAG).append(" onActivityPaused : ").append(activityName);
        this.pausedActivityName = activityName;
        this.resumedActivityName = null;
    }

    public void onActivityStopped(Activity activity) {
        String activityName = activity.getClass().getName();
        new StringBuilder().append(TAG).append(" onActivityStopped : ").append(activityName);
        // When one activity starts another, the new one resumes and clears pausedActivityName
        // before the old one stops. So this branch runs only when no activity took over, that is,
        // when the app went to the background.
        if (this.pausedActivityName != null) {
            this.appInBackground = true;
            boolean finishing = activity.isFinishing();
            new StringBuilder().append(TAG).append(" onAppPause : ").append(finishing).append(", ").append(this.pausedActivityName);
            this.onAppPause(activity, finishing);
        }

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        new StringBuilder().append(TAG).append(" onActivitySaveInstanceState : ").append(activity.getClass().getName());
    }

    public void onActivityDestroyed(Activity activity) {
        new StringBuilder().append(TAG).append(" onActivityDestroyed : ").append(activity.getClass().getName());
        // A configuration change keeps the receiver and all state, since the replacement activity
        // is about to be created.
        if (this.activityCount.decrementAndGet() == 0) {
            if (activity.isChangingConfigurations()) {
                this.configChanging = true;
                return;
            }
            // A failure to unregister is ignored, so exiting still resets the state and calls
            // onExitApp.
            try {
                activity.getApplicationContext().unregisterReceiver(this.homeKeyReceiver);
            } catch (Exception e) {
            }

            this.appStarted = false;
            this.appInBackground = false;
            this.pausedActivityName = null;
            this.resumedActivityName = null;
            new StringBuilder().append(TAG).append(" onExitApp.");
            this.onExitApp(activity);
        }

    }
}
