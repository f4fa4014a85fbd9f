package com.belribex.template;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: delete and clear folders, copy, and JSON/text files written with Gson.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
    }

    /** Deletes path, a file or a folder with all it holds. */
    public static void deleteDirectory(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            clearDirectory(path);
        }
        deleteFile(file);
    }

    /** Deletes everything inside path and keeps the folder. */
    public static void clearDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            deleteDirectory(f.getAbsolutePath());
        }
    }

    public static void copyFile(String from, String to) {
        FileUtil.copyFile(from, to);
    }

    /** Writes object as JSON to path, creating its folder; folderName names that folder in the log. */
    public static void writeJson(Object object, String path, String folderName) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(new Gson().toJson(object).getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "writeJson " + file.getName() + " in " + folderName, e);
        } finally {
            close(out);
        }
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String readText(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "readText " + path, e);
            return null;
        } finally {
            close(in);
        }
    }

    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
