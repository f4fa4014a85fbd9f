/*
 * Encodes bytes as default-flag Base64 and trims the trailing newline and surrounding whitespace.
 */
package com.belribex.template;

import android.util.Base64;

public final class Base64Utils {
    public static String encode(byte[] input) {
        String encoded = new String(Base64.encode(input, 0));
        return encoded.trim();
    }

}
