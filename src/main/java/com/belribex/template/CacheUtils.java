package com.belribex.template;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

public final class CacheUtils {
    public static void clearInternalCache(Context context) {
        File cache = context.getCacheDir().getAbsoluteFile();
        deleteRecursively(cache);
    }

    public static void clearExternalCache(Context context) {
        String extState = Environment.getExternalStorageState();
        if (extState.equals("mounted")) {
            File extCache = context.getExternalCacheDir();
            deleteRecursively(extCache);
        }
    }

    private static long deleteRecursively(File cacheDir) {
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
            return 0;
        }
        for (File f : cacheDir.listFiles()) {
            if (f.isDirectory()) {
                deleteRecursively(f);
            } else {
                f.delete();
            }
        }
        return 0;
    }

    public static long getFileSize(File f) {
        long size = 0;
        File flist[] = null;
        try {
            flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static long getFileSize(String filePath) {
        long total_size = 0;
        File flist[] = null;
        if (TextUtils.isEmpty(filePath)) return 0;
        File f = new File(filePath);
        if (!f.exists()) {
            return 0;
        }
        if (!f.isDirectory()) {
            return 0;
        }
        try {
            flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    total_size = total_size + getFileSize(flist[i]);
                } else {
                    total_size = total_size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total_size;
    }


    public static String formatSize(double size) {
        double megaByte = size / 1024.0D / 1024.0D;
        double gigaByte = megaByte / 1024.0D;
        if (gigaByte < 1.0D) {
            BigDecimal result1 = new BigDecimal(Double.toString(megaByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024.0D;
        if (teraBytes < 1.0D) {
            BigDecimal result2 = new BigDecimal(Double.toString(gigaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
    }
}
