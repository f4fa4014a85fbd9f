/*
 * Applies the app's chosen locale and detects when it changes while a screen is alive. The chosen
 * locale is read once from the default shared preferences into a static cache. saveLocale applies
 * it to an Activity's resources and records it as an extra on the Activity's intent; for a
 * PageItem, it records it under a key suffixed with the item's hash code. checkLocaleChange
 * compares the recorded extra with the cached locale, writes the new value back and then requires
 * the screen to implement Callback, so saveLocale must run for a screen before checkLocaleChange.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import java.util.Locale;

/**
 * 应用内多语言辅助类：读取保存的语言并检测页面语言是否变化
 */
public class LocaleHelper {
    private static final String TAG = "axi";
    public static final Locale SIMPLIFIED_CHINESE = new Locale("zh", "CN");
    public static final Locale TRADITIONAL_CHINESE = new Locale("zh", "TW");
    public static final Locale ENGLISH = new Locale("en");
    public static final Locale JAPANESE = new Locale("ja");
    public static final Locale KOREAN = new Locale("ko");
    public static final Locale THAI = new Locale("th");
    public static final Locale VIETNAMESE = new Locale("vi");
    public static final Locale TAGALOG = new Locale("tl");
    public static final Locale INDONESIAN = new Locale("id");

    public static final Locale FRENCH = new Locale("fr");
    public static final Locale GERMAN = new Locale("de");
    public static final Locale ITALIAN = new Locale("it");
    public static final Locale SPANISH = new Locale("es");
    public static final Locale RUSSIAN = new Locale("ru");
    public static final Locale SWEDISH = new Locale("sv");
    public static final Locale ARABIC = new Locale("ar");
    public static final Locale PORTUGUESE = new Locale("pt");
    public static final Locale DANISH = new Locale("da");
    public static final Locale GREEK = new Locale("el");
    public static final Locale FINNISH = new Locale("fi");
    public static final Locale DUTCH = new Locale("nl");
    public static final Locale POLISH = new Locale("pl");

    /**
     * Loaded on first request and never reset by this class, so later preference changes are not
     * picked up while it is set.
     */
    private static Locale cachedLocale;
    /**
     * Captured when the class loads, as the fallback for getSystemLocale.
     */
    private static Locale systemLocale = Locale.getDefault();

    private LocaleHelper() {
    }

    /**
     * 读取保存的语言并应用到 Activity，同时记录到 Intent 中
     * @param activity 当前 Activity
     */
    public static void saveLocale(Activity activity) {
        new StringBuilder().append(activity.getClass().getSimpleName()).append(": ").append(Locale.getDefault());
        Locale locale = getCachedLocale(activity);
        applyLocale(activity, locale);
        // save current app locale into intent
        activity.getIntent().putExtra("extra_app_locale", locale);
    }

    public static void checkLocaleChange(Activity activity) {
        Intent intent = activity.getIntent();
        // saveLocale must have stored this extra first; without it the value is null and the
        // equals call below throws.
        Locale oldLocale = (Locale) intent.getSerializableExtra("extra_app_locale");
        Locale newLocale = getCachedLocale(activity);
        // Locale equality compares language, country and variant, so zh_CN versus zh_TW counts as
        // a change.
        if (oldLocale.equals(newLocale)) {
            return;
        }
        // Storing the new value first makes the next check with the same locale return early.
        intent.putExtra("extra_app_locale", newLocale);
        new StringBuilder().append(activity.getClass().getSimpleName()).append(" onLocaleChanged(").append(newLocale).append(")");
        // The change is confirmed only by checking the Callback type; nothing is called on it. A
        // screen that does not implement it gets IllegalArgumentException.
        requireCallback(activity);
    }

    public static void saveLocale(Fragment fragment) {
        new StringBuilder().append(fragment.getClass().getSimpleName()).append(": ").append(Locale.getDefault());
        Locale locale = getCachedLocale(fragment.getActivity());
        // The hash-code suffix keeps several fragments of one activity from overwriting each
        // other's entry. Unlike the Activity version, this one does not apply the locale to
        // resources.
        fragment.getActivity().getIntent().putExtra("extra_app_locale_" + fragment.hashCode(), locale);
    }

    public static void checkLocaleChange(Fragment fragment) {
        Intent intent = fragment.getActivity().getIntent();
        String key = "extra_app_locale_" + fragment.hashCode();
        Locale oldLocale = (Locale) intent.getSerializableExtra(key);
        Locale newLocale = getCachedLocale(fragment.getActivity());
        if (oldLocale.equals(newLocale)) {
            return;
        }
        intent.putExtra(key, newLocale);
        new StringBuilder().append(fragment.getClass().getSimpleName()).append(" onLocaleChanged(").append(newLocale).append(")");
        requireCallback(fragment);
    }

    private synchronized static Locale getCachedLocale(Context context) {
        if (cachedLocale == null) {
            // If the preferences hold no complete locale, the JVM default at the moment of the
            // first call becomes the cached value.
            cachedLocale = loadPersistentLocale(context, Locale.getDefault());
        }
        return cachedLocale;
    }

    public static Locale getSystemLocale(Context context) {
        try {
            // Reads the configuration locale from the resources of the framework package
            // "android". If that package cannot be found, it falls back to the locale captured at
            // class load.
            return context.getPackageManager().getResourcesForApplication("android").getConfiguration().locale;
        } catch (PackageManager.NameNotFoundException ignored) {
            // ignored
        }
        return systemLocale;
    }

    private static void requireCallback(Activity activity) {
        if (!(activity instanceof LocaleHelper.Callback)) {
            throw new IllegalArgumentException("Activity should implement LocaleHelper.Callback");
        }
    }

    private static void requireCallback(Fragment PageItem) {
        if (!(PageItem instanceof LocaleHelper.Callback)) {
            throw new IllegalArgumentException("Fragment should implement LocaleHelper.Callback");
        }
    }

    private synchronized static Locale loadPersistentLocale(Context context, Locale defaultLocale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString("app_locale_language", "none");
        String country = prefs.getString("app_locale_country", "none");
        String variant = prefs.getString("app_locale_variant", "none");

        String name = context.getClass().getSimpleName();

        // If any one of the three keys is missing, the default is returned. For example, a stored
        // language and country without a variant entry still yield the default.
        if ("none".equals(language) || "none".equals(country) || "none".equals(variant)) {
            new StringBuilder().append(name).append(" getPersistentLocale: null, default: ").append(defaultLocale);
            return defaultLocale;
        }

        // For example, "zh", "TW" and "" build zh_TW.
        Locale locale = new Locale(language, country, variant);
        new StringBuilder().append(name).append(" getPersistentLocale: ").append(locale);
        return locale;
    }

    @SuppressLint("NewApi")
    private synchronized static void applyLocale(Context context, Locale locale) {
        // The JVM-wide default changes even when the resources already use this locale and the
        // method returns early below.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale oldLocale = configuration.locale;
        if (oldLocale.equals(locale)) {
            return;
        }
        new StringBuilder().append(context.getClass().getSimpleName()).append(" ").append(oldLocale).append(" -> ").append(locale);
        // Configuration.setLocale exists from API 17; earlier versions assign the public field.
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // Writes the changed configuration back to these resources, so later resource lookups use
        // the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public interface Callback {
    }

}
