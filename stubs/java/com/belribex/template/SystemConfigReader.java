/*
 * Stand-in for the Alipay security SDK's system-config reader that ConfigStore calls: the system
 * property of that name, else the file .SystemConfig/<name> on external storage that ConfigStore
 * writes, else null.
 */
package com.belribex.template;

import android.os.Environment;

import java.io.File;

public final class SystemConfigReader {

    private SystemConfigReader() {
    }

    public static String read(String name) {
        String value = System.getProperty(name);
        if (value != null && value.length() > 0) {
            return value;
        }
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + name);
        return file.exists() ? FileUtils.readText(file.getAbsolutePath()) : null;
    }
}
