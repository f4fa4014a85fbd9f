/*
 * Tests the main screen's tab switching, its category overlay, its reaction to a newer server
 * version and to local broadcasts, and its behaviour when storage permission is denied. Two tests
 * start through MainScreen.launchWithHome, which clears preferences, grants storage and waits for
 * loaded home data. The permission test builds the activity itself without granting storage so
 * that a permission request is recorded and can be answered by hand. Fragments are found by tags
 * equal to their class names.
 */
package com.belribex.templateandroid.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.belribex.template.CategoryAdapter;
import com.belribex.template.CategoryHomeFragment;
import com.belribex.template.HomeFragment;
import com.belribex.template.ProfileFragment;
import com.belribex.template.UpdateDialogFragment;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void tabsAndCategoryOverlayShowAndHide() {
        // Starts with storage granted and real categories shown, so all three fragments already
        // exist when looked up below.
        MainActivity main = MainScreen.launchWithHome();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag(HomeFragment.class.getName());
        Fragment mine = fm.findFragmentByTag(ProfileFragment.class.getName());
        Fragment category = fm.findFragmentByTag(CategoryHomeFragment.class.getName());
        // At start only the home fragment is visible; the profile tab and the category overlay are
        // both added but hidden.
        assertFalse(home.isHidden());
        assertTrue(mine.isHidden());
        assertTrue(category.isHidden());

        // Clicking ir switches to the profile fragment by hiding home, and ih below switches back.
        main.findViewById(R.id.ir).performClick();
        assertTrue(home.isHidden());
        assertFalse(mine.isHidden());

        main.findViewById(R.id.ih).performClick();
        assertFalse(home.isHidden());
        assertTrue(mine.isHidden());

        // Clicking jg shows the category overlay; back then hides it instead of finishing the
        // activity.
        main.findViewById(R.id.jg).performClick();
        assertFalse(category.isHidden());
        main.onBackPressed();
        assertTrue(category.isHidden());
        assertFalse(main.isFinishing());

        // a fragment's own hide helper (BaseFragment3.hideFragment)
        ((HomeFragment) home).closeFragment();
        assertTrue(home.isHidden());
    }

    @Test
    public void newerBackendVersionOpensUpdateDialogAndExitBroadcastFinishes() {
        final MainActivity main = MainScreen.launchWithHome();
        // The server reports a newer version than the app's, so the main screen adds the update
        // dialog; polling is needed because the version check replies asynchronously.
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(UpdateDialogFragment.class.getName());
                return dialog != null && dialog.isAdded();
            }
        });

        // The EXIT_APP local broadcast is delivered through the main looper, so the looper is
        // idled before checking that the activity finishes.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.belribex.templateandroid.action.EXIT_APP"));
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedStorageLeavesHomeEmptyUntilAskedAgain() throws InterruptedException {
        // Preferences are cleared and storage is not granted, so creating the activity records a
        // permission request.
        StubBackend.resetPreferences();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        // Answers the recorded request as denied, passing back its own request code and
        // permissions.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The sleep lets background work started by the denial finish, and idling then runs what
        // it posted to the main thread.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        RecyclerView categories = main.findViewById(R.id.f9);
        CategoryAdapter adapter = (CategoryAdapter) categories.getAdapter();
        // With storage denied the home list holds only an item whose category id is empty, the
        // state launchWithHome waits to get past.
        assertEquals("", adapter.getItem(0).getCategoryId());
        // With no real categories loaded, clicking jg leaves the category overlay hidden and keeps
        // the activity open.
        main.findViewById(R.id.jg).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(CategoryHomeFragment.class.getName()).isHidden());
        assertFalse(main.isFinishing());

        // A LOGIN_STATUS_CHANGED broadcast makes the activity ask for the permission again, so the
        // last recorded request is a new object.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
    }
}
