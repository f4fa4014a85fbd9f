package com.belribex.template;

import android.content.Context;

import java.io.File;

/**
 * The app's storage root: its external files dir (its internal files dir when there is no
 * external storage). PathUtils lays out its folders under it.
 */
public final class StorageManager2 {

    private StorageManager2() {
    }

    public static File getRootDir(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return dir(root, null);
    }

    public static File getCacheDir(Context context) {
        return dir(getRootDir(context), "cache");
    }

    public static File getCacheRoot(Context context) {
        return getCacheDir(context);
    }

    public static File getDataRoot(Context context) {
        return dir(getRootDir(context), "data");
    }

    /** Folder of the bind screen's rendered video (PathUtils.OUTPUT_FILE_NAME), next to its temporary draft. */
    public static File getOutputDir(Context context) {
        return dir(getRootDir(context), "work");
    }

    static File dir(File parent, String name) {
        File dir = name == null ? parent : new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
