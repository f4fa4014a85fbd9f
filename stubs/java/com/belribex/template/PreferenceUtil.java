/*
 * Stand-in for the Alipay security SDK's preference helper that ConfigStore calls: strings in the
 * SharedPreferences file of the given name.
 */
package com.belribex.template;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putStrings(Context context, String file, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.apply();
    }
}
