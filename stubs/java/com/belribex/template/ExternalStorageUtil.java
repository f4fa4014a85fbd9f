/*
 * Stand-in for the Alipay security SDK's storage check that ConfigStore calls: external storage
 * is mounted writable.
 */
package com.belribex.template;

import android.os.Environment;

public final class ExternalStorageUtil {

    private ExternalStorageUtil() {
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
