/*
 * Follows the launch path across two app starts. With cleared preferences, the splash screen hands
 * over to the guide and finishes itself, and the guide's button on its third page leads to the
 * main screen. Preferences are not cleared before the second splash in the same test, so what the
 * first run stored sends that splash straight to the main screen. launchSplash starts the splash
 * with a launcher intent and runs its delayed work.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void firstLaunchGoesThroughGuideAndLaterLaunchStraightToMain() {
        // Cleared preferences make this start count as the first launch, which is what selects the
        // guide.
        StubBackend.resetPreferences();
        Activity splash = launchSplash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting the guide, so back cannot return to it.
        assertTrue(splash.isFinishing());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        ((ViewPager) guide.findViewById(R.id.ju)).setCurrentItem(2, false);
        guide.findViewById(R.id.fy).performClick();
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // No reset here: the second start must find the state stored during the first run, so it
        // skips the guide.
        Activity secondSplash = launchSplash();
        next = shadowOf(secondSplash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private Activity launchSplash() {
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the splash see the intent a home-screen launch
        // would send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the main looper by 4 seconds so the splash's delayed navigation runs before the
        // caller checks which activity came next.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return splash;
    }
}
