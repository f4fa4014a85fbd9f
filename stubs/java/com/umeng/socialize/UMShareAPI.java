/*
 * Stand-in for the Umeng share and sign-in SDK's UMShareAPI (com.umeng.socialize). Sign-in
 * completes with a local identity of this machine (a uid kept in the app's preferences and the
 * user or device name), so the app's flow goes on to the backend. deleteOauth only reports back:
 * there is no remote authorisation to drop.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belribex.template.SharePlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    /** Action code passed to UMAuthListener for getPlatformInfo, as the SDK does. */
    public static final int ACTION_GET_PLATFORM_INFO = 2;
    public static final int ACTION_DELETE = 1;

    private static UMShareAPI instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UMShareListener pendingShare;
    private SharePlatform pendingPlatform;

    private UMShareAPI(Context context) {
        this.context = context;
    }

    /** The app key is not needed here. */
    public static void init(Context context, String key) {
        get(context);
    }

    /** One instance per application (a new one when the application was created again). */
    public static synchronized UMShareAPI get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new UMShareAPI(app);
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, final SharePlatform platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Map<String, String> data = new HashMap<>();
        data.put("uid", platform.name().toLowerCase() + "-" + localUid());
        data.put("name", localName());
        data.put("iconurl", "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(platform, ACTION_GET_PLATFORM_INFO, data);
            }
        });
    }

    public void deleteOauth(Activity activity, final SharePlatform platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /** The share sheet returns here; any answer from it counts as shared (the sheet reports no more). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ShareAction.REQUEST_CODE || pendingShare == null) {
            return;
        }
        UMShareListener listener = pendingShare;
        SharePlatform platform = pendingPlatform;
        pendingShare = null;
        pendingPlatform = null;
        listener.onResult(platform);
    }

    void setPendingShare(SharePlatform platform, UMShareListener listener) {
        pendingPlatform = platform;
        pendingShare = listener;
    }

    private String localUid() {
        SharedPreferences preferences = context.getSharedPreferences("umeng_standin", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    private static String localName() {
        String name = System.getProperty("user.name");
        if (TextUtils.isEmpty(name) || "root".equals(name)) {
            name = Build.MODEL;
        }
        return name;
    }
}
