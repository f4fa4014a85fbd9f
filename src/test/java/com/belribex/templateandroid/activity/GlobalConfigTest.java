/*
 * Checks that starting the splash screen fetches the global configuration from the StubBackend
 * server and stores it in AppPreferences. The test polls the stored share URL and then reads two
 * more stored values that the server's reply supplies.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belribex.template.AppPreferences;
import com.belribex.testing.StubBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void splashStoresConfigInPreferences() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Obtains the preferences instance with the test application before the static getters
        // below are read.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication());

        // The share URL holds this server's port, so it can only come from this run's reply.
        StubBackend.waitFor(() -> (backend.server().baseUrl() + "share").equals(AppPreferences.getShareUrl()));
        // These expected values, version 1.2.0 and the app-check flag set, are the ones the
        // server's configuration reply supplies.
        assertEquals("1.2.0", AppPreferences.getLatestVer());
        assertTrue(AppPreferences.isAppCheck());
    }
}
