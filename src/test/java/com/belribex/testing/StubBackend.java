package com.belribex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belribex.server.StubServer;
import com.belribex.template.AppPreferences;
import com.belribex.template.BelribexApi;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.RequestParams;
import com.belribex.templateandroid.entity.CollectTemplateBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.TemplateBean;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support: the backend stand-in on a free port with the app's base URL pointed at it, for
 * each test as a rule ({@code @Rule public final StubBackend backend = new StubBackend();}) or
 * for a whole class through start/stop in @BeforeClass/@AfterClass (Robolectric runs no
 * class rules); and waiting for replies on the main looper.
 */
public final class StubBackend extends ExternalResource {
    private StubServer server;

    public StubServer server() {
        return server;
    }

    @Override
    protected void before() {
        server = start();
    }

    @Override
    protected void after() {
        stop(server);
    }

    public static StubServer start() {
        StubServer server = StubServer.start(0);
        System.setProperty(BelribexApi.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    public static void stop(StubServer server) {
        System.clearProperty(BelribexApi.BASE_URL_PROPERTY);
        server.stop();
    }

    /**
     * AppPreferences keeps the SharedPreferences of the first test's application in static fields;
     * each test starts from the current application's (empty) ones instead.
     */
    public static void resetPreferences() {
        try {
            for (String name : new String[]{"instance", "preferences"}) {
                Field field = AppPreferences.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, where the backend's callbacks come, until done says so (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(10, done);
    }

    public static void waitFor(int seconds, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The templates that the signed-in user has collected, as the backend lists them (first page). */
    public static List<TemplateBean> collectedTemplates(Context context) throws Exception {
        final List<TemplateBean> list = new ArrayList<>();
        final boolean[] done = new boolean[1];
        RequestParams params = new RequestParams();
        params.put("index", 1);
        params.put("count", 20);
        BelribexApi.getTemplateCollect(context, "test", params, new NetBeanCallback<NetBean<CollectTemplateBean>>() {
            @Override
            public void onData(NetBean<CollectTemplateBean> bean) {
                super.onData(bean);
                list.addAll(bean.getData().getTemplateList());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return list;
    }
}
