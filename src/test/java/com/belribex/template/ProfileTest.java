package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.belribex.server.StubServer;
import com.belribex.templateandroid.activity.DraftsActivity;
import com.belribex.templateandroid.activity.MainActivity;
import com.belribex.templateandroid.activity.SettingActivity;
import com.videoapp.kuaidou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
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
    public void theSettingsIconOpensSettingsAndTheOtherDrafts() {
        MainActivity main = openProfile();

        main.findViewById(R.id.cx).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        main.findViewById(R.id.dd).performClick();
        Intent drafts = shadowOf(main).getNextStartedActivity();
        assertEquals(DraftsActivity.class.getName(), drafts.getComponent().getClassName());
    }

    private MainActivity openProfile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
