/*
 * Drives the profile page of MainActivity under Robolectric with the StubBackend rule in place.
 * Each test starts from openProfile, which grants the storage permission, builds the activity,
 * clicks view ir and idles the main looper. One test signs in through the dialog that follows a
 * click on view cr, then signs out and checks the header returns to string ch. The other checks
 * which activity each of two views starts.
 */
package com.belribex.template;

import static com.belribex.testing.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belribex.templateandroid.activity.DraftsActivity;
import com.belribex.templateandroid.activity.MainActivity;
import com.belribex.templateandroid.activity.SettingActivity;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final StubBackend backend = new StubBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInThenSignOutChangesTheHeader() throws Exception {
        MainActivity main = openProfile();
        final TextView title = main.findViewById(R.id.il);
        assertEquals(context.getString(R.string.ch), title.getText().toString());

        main.findViewById(R.id.cr).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.d6).performClick();
        // Sign-in finishes asynchronously against the stub backend, so the test polls until the
        // session says logged in and the header shows the platform name, not just one of them.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSession.isLoggedIn() && title.getText().toString().equals(UserSession.getPlatformName());
            }
        });
        assertFalse(title.getText().toString().isEmpty());

        main.findViewById(R.id.cr).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.i_).performClick();
        // Unlike sign-in, sign-out is asserted with no wait, so it must take effect within the
        // click.
        assertFalse(UserSession.isLoggedIn());
        assertEquals(context.getString(R.string.ch), title.getText().toString());
    }

    @Test
    public void theSettingsIconOpensSettingsAndTheOtherDrafts() {
        MainActivity main = openProfile();

        main.findViewById(R.id.cx).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        main.findViewById(R.id.dd).performClick();
        // getNextStartedActivity removes the intent it returns, so this call sees the second
        // start, not the settings one again.
        Intent drafts = shadowOf(main).getNextStartedActivity();
        assertEquals(DraftsActivity.class.getName(), drafts.getComponent().getClassName());
    }

    private MainActivity openProfile() {
        // Granted before the activity is built, so any permission check made during setup passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ir).performClick();
        // Runs the main-looper work posted by the click, so the page is ready before the caller
        // queries its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
