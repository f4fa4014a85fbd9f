/*
 * Stand-in for the Alipay security SDK's text helper that ConfigStore calls.
 */
package com.belribex.template;

public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
