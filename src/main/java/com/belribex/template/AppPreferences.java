/*
 * Stores app flags, URLs, the latest version and ad switches in the default SharedPreferences
 * file. getInstance creates the single instance, and its constructor is the only place the static
 * preferences field is assigned. So getInstance must run once before any static getter or setter;
 * until then preferences is null and every accessor throws a NullPointerException. Each setter
 * writes one key and saves it with apply, and each getter gives a default for a missing key.
 */
package com.belribex.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    /*这句用到了单例模式*/
    private static volatile AppPreferences instance = null;
    /**
     * Static although set in the constructor, so every AppPreferences call shares it; a later
     * getInstance with another Context does not replace it.
     */
    private static SharedPreferences preferences;

    /*AppPreferences类的构造方法*/
    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*创建这个类的私有对象并判空处理*/
    public static AppPreferences getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two threads that both saw null from each building an instance; volatile
        // makes the finished instance visible to other threads.
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }

    private static final String spFirstLaunch = "spFirstLaunch";
    private static final String spShareUrl = "spShareUrl";
    private static final String spLatestVer = "spLatestVer";
    private static final String spHelpUrl = "spHelpUrl";
    private static final String spCanFeedbackTemplate = "spCanFeedbackTemplate";
    private static final String spCanShareTemplate = "spCanShareTemplate";
    private static final String spAppCheck = "spAppCheck";
    private static final String spNowTs = "spNowTs";
    private static final String spAdSwitchSETTING = "spAdSwitchSETTING";
    private static final String spAdSwitchBanner = "spAdSwitchBanner";
    private static final String spAdSwitchInterstitial = "spAdSwitchInterstitial";

    public static boolean isFirstLaunch() {
        // Returns true until setFirstLaunchDone has stored false, so a fresh install reads as a
        // first launch.
        return preferences.getBoolean(spFirstLaunch, true);
    }
    //设置应用已经启动过了
    public static void setFirstLaunchDone() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(spFirstLaunch, false);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getter already sees the new value.
        editor.apply();
    }
    //返回分享链接
    public static String getShareUrl() {
        // Null when no URL has been saved; shareVideo then falls back to a string resource.
        return preferences.getString(spShareUrl, null);
    }
    //设置分享链接
    public static void setShareUrl(String shareUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(spShareUrl, shareUrl);
        editor.apply();
    }
    //返回应用的最新版本
    public static String getLatestVer() {
        // Without a stored value the string "2" is returned.
        return preferences.getString(spLatestVer,"2");
    }
    //设置应用最新版本
    public static void setLatestVer(String latestVer) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(spLatestVer, latestVer);
        editor.apply();
    }

    public static void setHelpUrl(String url) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(spHelpUrl, url);
        editor.apply();
    }

    public static void setCanFeedbackTemplate(int status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(spCanFeedbackTemplate, status);
        editor.apply();
    }

    public static void setCanShareTemplate(int status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(spCanShareTemplate, status);
        editor.apply();
    }

    public static boolean isAppCheck() {
        // Defaults to true when the key was never written.
        return preferences.getBoolean(spAppCheck, true);
    }

    public static void setAppCheck(boolean appCheck) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(spAppCheck, appCheck);
        editor.apply();
    }

    public static void setNowTs(long nowTs) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(spNowTs, nowTs);
        editor.apply();
    }

    public static void setAdSwitchBanner(boolean isOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(spAdSwitchBanner, isOn);
        editor.apply();
    }

    public static void setAdSwitchInterstitial(boolean isOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(spAdSwitchInterstitial, isOn);
        editor.apply();
    }

    public static void setAdSwitchSetting(boolean isOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(spAdSwitchSETTING, isOn);
        editor.apply();
    }
}
