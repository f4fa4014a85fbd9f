/*
 * Drives the app through Robolectric one activity at a time. Each screen is built from the intent
 * the previous one recorded, after that screen's main-looper timers have run, and its decor view
 * is drawn into a numbered PNG. The second launch reuses the same application the first run left
 * behind, so the order of the steps in start matters.
 */
package com.belribex.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app as Android would, against the backend stand-in, and saves a
 * screenshot of each screen it reaches under target/screens/. A first start goes splash, guide,
 * main; a later start goes splash, main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The rule serves backend replies for the whole test, and the home-screen wait depends on the
     * data and config it returns.
     */
    @Rule
    public final StubBackend backend = new StubBackend();
    private final File screens = new File("target/screens");
    /**
     * Counts screenshots taken so far; it is pre-incremented, so the first file name starts with
     * 01.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder is relative to the working directory and is created if missing, because
        // writing the PNG would otherwise fail.
        screens.mkdirs();

        Activity splash = launch(app, "first-splash");
        Activity guide = next(splash, "guide");
        ((android.support.v4.view.ViewPager) guide.findViewById(R.id.ju)).setCurrentItem(2, false);
        // Runs the work posted by the page change so the last page is laid out before it is drawn.
        ShadowLooper.idleMainLooper();
        screenshot(guide, "guide-last-page");
        // The click must make the guide start another activity, which next() then picks up from
        // the recorded intents.
        guide.findViewById(R.id.fy).performClick();
        Activity main = next(guide, "main");
        // The grant comes first, and the request answer is then replayed only if main asked during
        // setup, so either order of the app's own request is covered.
        allowStorage(main);
        waitForHome(main);
        screenshot(main, "main-home");

        Activity secondSplash = launch(app, "second-splash");
        Activity secondMain = next(secondSplash, "second-main");
        waitForHome(secondMain);
        screenshot(secondMain, "second-main-home");
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER. */
    private Activity launch(Application app, String name) throws Exception {
        // Restricting the intent to the app's own package makes resolution return its launcher
        // activity and not another app's.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        intent.setClassName(app, info.activityInfo.name);
        // Loads the resolved class by name so Robolectric can build it, and setup() moves it
        // through create to a visible resumed state.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        screenshot(activity, name);
        return activity;
    }

    /** Lets the current screen's timers run and starts the activity it asked for. */
    private Activity next(Activity from, String name) throws Exception {
        // Four seconds of main-looper time let delayed posts, such as a screen timer, fire before
        // the test asks which activity was started.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // getNextStartedActivity consumes the recorded intent, so each call sees a given start
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screenshot(activity, name);
        return activity;
    }

    /** Answers the storage permission request as a user who allows it. */
    private void allowStorage(Activity main) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(main.getApplication()).grantPermissions(permission);
        if (shadowOf(main).getLastRequestedPermission() != null) {
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                    new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /** Runs the main looper until the home tab shows the backend's categories. */
    private void waitForHome(Activity main) throws Exception {
        // Checked first so a finishing activity fails with a readable message and not with a
        // timeout in the wait below.
        assertFalse("MainActivity finished at once (its app check failed: the backend's config says appCheck=false)",
                main.isFinishing());
        final android.support.v7.widget.RecyclerView categories = main.findViewById(R.id.f9);
        // Counts as loaded only when the adapter has items and its first category id is not empty,
        // so an adapter whose first id is empty does not end the wait.
        StubBackend.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() > 0
                && !"".equals(((com.belribex.template.CategoryAdapter) categories.getAdapter()).getItem(0).getCategoryId()));
    }

    private void screenshot(Activity activity, String name) throws IOException {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        // A window that is not laid out reports a size of 0, so 1080 by 1920 is used instead to
        // still get a drawable bitmap.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty file means compress wrote nothing.
        assertEquals(true, file.length() > 0);
    }
}
