package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belribex.server.StubServer;
import com.belribex.template.AppPreferences;
import com.belribex.template.BelribexApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty(BelribexApi.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(BelribexApi.BASE_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void splashStoresConfigInPreferences() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication());

        long end = System.currentTimeMillis() + 10000;
        // The share URL holds this server's port, so it can only come from this run's reply.
        while (!(server.baseUrl() + "share").equals(AppPreferences.getShareUrl())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("1.2.0", AppPreferences.getLatestVer());
        assertTrue(AppPreferences.isAppCheck());
    }
}
