/*
 * Keeps one process-wide, lazily created list of activities that callers add to and remove from.
 * getInstance uses double-checked locking on the class, with a volatile field, so only one
 * instance is ever built.
 */
package com.belribex.template;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    private static volatile ActivityStack instance;
    private List<Activity> activities = new ArrayList<>();

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public final void addActivity(Activity activity) {
        activities.add(activity);
    }

    public final void removeActivity(Activity activity) {
        activities.remove(activity);
    }

}
