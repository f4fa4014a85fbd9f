package com.belribex.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Entry of the app's HTTP layer: holds the OkHttp client, starts requests and cancels them by tag.
 */
public class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();

    public Context context;
    private OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public void init(HttpClientConfig config) {
        client = config.client;
    }

    OkHttpClient getClient() {
        return client;
    }

    void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void cancel(Object tag) {
        if (tag == null) {
            return;
        }
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static <T> HttpRequest<T, HttpRequest> get(String url) {
        return new HttpRequest<>("GET", url);
    }

    public static <T> HttpRequest<T, HttpRequest> post(String url) {
        return new HttpRequest<>("POST", url);
    }

    public static HttpRequest<File, HttpRequest> download(String url) {
        return new HttpRequest<>("GET", url);
    }
}
