/*
 * Starts MainActivity for tests and waits on asynchronous state by pumping the main looper.
 * launchWithHome clears preferences, grants storage, builds the activity, then uses waitUntil
 * until the home category list holds data from the server. waitUntil is public so tests can poll
 * other conditions the same way.
 */
package com.belribex.templateandroid.activity;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.belribex.template.CategoryAdapter;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test support: a MainActivity started against the backend stand-in. */
public final class MainScreen {
    private MainScreen() {
    }

    /** MainActivity with storage allowed, once the home tab shows the backend's data. */
    public static MainActivity launchWithHome() {
        // Clearing first makes each launch start from the same stored state.
        StubBackend.resetPreferences();
        // With storage already granted, the activity loads data directly instead of stopping at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView categories = main.findViewById(R.id.f9);
                CategoryAdapter adapter = (CategoryAdapter) categories.getAdapter();
                // An item count above zero is not enough: the list can hold an item with an empty
                // category id, so the first id must also be non-empty.
                return adapter.getItemCount() > 0 && !adapter.getItem(0).getCategoryId().isEmpty();
            }
        });
        return main;
    }

    /** Runs the main looper, letting replies from the stand-in arrive, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) {
        try {
            // Tries up to 500 times; each round advances looper time by 20 ms and sleeps 10 ms of
            // real time, so a failing wait covers 10 s of looper time and at least 5 s of real
            // time.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                // The real sleep gives background threads time to post their results before the
                // next idle picks them up.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only after all 500 rounds passed with the condition false.
        throw new AssertionError("condition never held");
    }
}
