package com.belribex.templateandroid.activity;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.belribex.server.StubServer;
import com.belribex.template.AppPreferences;
import com.belribex.template.BelribexApi;
import com.belribex.template.CategoryAdapter;
import com.videoapp.kuaidou.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the backend stand-in and a MainActivity started against it. */
public final class MainScreen {
    private MainScreen() {
    }

    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty(BelribexApi.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    public static void stopServer(StubServer server) {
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

    /** MainActivity with storage allowed, once the home tab shows the backend's data. */
    public static MainActivity launchWithHome() {
        resetPreferences();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView categories = main.findViewById(R.id.f9);
                CategoryAdapter adapter = (CategoryAdapter) categories.getAdapter();
                return adapter.getItemCount() > 0 && !adapter.getItem(0).getCategoryId().isEmpty();
            }
        });
        return main;
    }

    /** Runs the main looper, letting replies from the stand-in arrive, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition never held");
    }
}
