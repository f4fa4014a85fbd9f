/*
 * Keeps the signed-in user's platform name, icon URL and token in static fields. Every getter
 * first calls getPreferences, which reloads all three whenever no preferences are cached or the
 * application instance has changed. saveLogin updates the fields and writes them out. logout
 * revokes two social-platform authorizations before clearing everything.
 */
package com.belribex.template;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.umeng.socialize.UMShareAPI;
import com.belribex.templateandroid.BelribexApplication;

/**
 * Caches login fields in static memory, loaded from default shared preferences on first use by
 * the running application.
 */
public final class UserSession {

    private static SharedPreferences prefs;
    private static BelribexApplication prefsOwner;
    private static String platformName;
    private static String platformIconUrl;
    private static String token;

    /**
     * Comparing against the cached application instance makes a new Application object reload the
     * values instead of reusing ones read for an earlier instance.
     */
    private static SharedPreferences getPreferences() {
        if (prefs == null || prefsOwner != BelribexApplication.instance) {
            prefsOwner = BelribexApplication.instance;
            prefs = PreferenceManager.getDefaultSharedPreferences(BelribexApplication.instance);
            platformName = prefs.getString("UserUtil_platform_name", "");
            platformIconUrl = prefs.getString("UserUtil_platform_icon_url", "");
            token = prefs.getString("UserUtil_token", "");
        }
        return prefs;
    }

    /**
     * Memory is updated at once while apply writes asynchronously, so reads in this process see
     * the new values immediately. The platform id and uid are only stored, never cached or read
     * here.
     */
    public static void saveLogin(String platformId, String platformUid, String platformName1, String platformIconUrl1, String token1) {
        SharedPreferences.Editor editor = getPreferences().edit();
        platformName = platformName1;
        platformIconUrl = platformIconUrl1;
        token = token1;
        editor.putString("UserUtil_platform_id", platformId);
        editor.putString("UserUtil_platform_uid", platformUid);
        editor.putString("UserUtil_platform_name", platformName);
        editor.putString("UserUtil_platform_icon_url", platformIconUrl);
        editor.putString("UserUtil_token", token);
        editor.apply();
    }

    public static boolean isLoggedIn() {
        getPreferences();
        return !TextUtils.isEmpty(token);
    }

    public static String getPlatformName() {
        getPreferences();
        return platformName;
    }

    public static String getPlatformIconUrl() {
        getPreferences();
        return platformIconUrl;
    }

    public static String getToken() {
        getPreferences();
        return token;
    }

    /**
     * Writing empty strings makes isLoggedIn false, because it only checks that the token is
     * non-empty.
     */
    private static void clearLogin() {
        saveLogin("", "", "", "", "");
    }

    /**
     * QQ and WeChat authorizations are removed through UMShareAPI, with no listener, before the
     * local data is cleared.
     */
    public static void logout(Activity activity) {
        UMShareAPI.get(BelribexApplication.instance).deleteOauth(activity, SharePlatform.QQ, null);
        UMShareAPI.get(BelribexApplication.instance).deleteOauth(activity, SharePlatform.WEIXIN, null);
        clearLogin();
    }
}
