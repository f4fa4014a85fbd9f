/*
 * Boots the application under Robolectric and, in a single test, checks what startup sets up. It
 * checks the static application instance, Fresco, the HTTP client's three timeouts, the channel
 * and device info, and a stats start line in the log. Last, it checks that setting up any activity
 * writes an Analytics log line naming that activity.
 */
package com.belribex.templateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belribex.template.HttpManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithItsPartsSetUp() throws Exception {
        // Robolectric's application must be the very object stored in the static instance, so the
        // static is set on the same object the tests use.
        assertSame(RuntimeEnvironment.getApplication(), BelribexApplication.instance);

        assertTrue(Fresco.hasBeenInitialized());

        // getDeclaredMethod plus setAccessible reaches getClient whatever its access modifier, and
        // invoking it on the singleton yields the client the app itself uses.
        Method getClient = HttpManager.class.getDeclaredMethod("getClient");
        getClient.setAccessible(true);
        OkHttpClient client = (OkHttpClient) getClient.invoke(HttpManager.getInstance());
        // Each timeout is 30000 ms, that is 30 seconds.
        assertEquals(30000, client.connectTimeoutMillis());
        assertEquals(30000, client.readTimeoutMillis());
        assertEquals(30000, client.writeTimeoutMillis());

        // The test APK has no channel tail, so the build's default channel is read.
        assertEquals("examplechannel", BelribexApplication.getChannel());
        // The device info is turned into text and parsed again with Gson, so its fields can be
        // read whatever type getDeclaredMethod returns.
        JsonObject device = JsonParser.parseString(BelribexApplication.getDeviceInfo().toString()).getAsJsonObject();
        assertEquals("examplechannel", device.get("appChannel").getAsString());
        // Thirty-six lowercase hex digits and hyphens is the length of a UUID in its 8-4-4-4-12
        // text form.
        assertTrue(device.get("uuid").getAsString().matches("[0-9a-f-]{36}"));
        assertTrue(logged("StatsAgent", "start appKey=placeholder-share-app-key channel=examplechannel"));

        // setup drives the activity through create, start and resume, so any callback registered
        // for those steps runs.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(logged("Analytics", "putUserData crashActivity=[fg]android.app.Activity"));
    }

    /**
     * Returns true if any log line under the tag starts with the message; it matches a prefix, so
     * text after it is ignored, and a tag with no lines gives false.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) {
                return true;
            }
        }
        return false;
    }
}
