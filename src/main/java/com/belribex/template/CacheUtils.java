/*
 * Deletes the contents of cache and scratch folders, measures folder sizes by walking them
 * recursively, and formats byte counts for display. clearCache and clearData both go through
 * deleteRecursively, which empties a folder tree from the bottom up but leaves the top folder in
 * place.
 */
package com.belribex.template;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

public final class CacheUtils {
    /**
     * Empties the context cache dir and the app's own cache folder (StorageManager2.getCacheRoot).
     */
    public static void clearCache(Context context) {
        File cache = context.getCacheDir().getAbsoluteFile();
        deleteRecursively(cache);
        deleteRecursively(StorageManager2.getCacheRoot(context));
    }

    /**
     * Empties the external cache dir and the crop, log and temp folders that Settings counts.
     */
    public static void clearData(Context context) {
        String extState = Environment.getExternalStorageState();
        // The external cache is only touched while external storage is mounted; the crop, log and
        // temp folders are cleared either way.
        if (extState.equals("mounted")) {
            File extCache = context.getExternalCacheDir();
            deleteRecursively(extCache);
        }
        deleteRecursively(new File(PathUtils.getCropDir(context)));
        deleteRecursively(new File(PathUtils.getLogDir(context)));
        deleteRecursively(new File(PathUtils.getTempDir(context)));
    }

    /**
     * Deletes what the folder holds, sub-folders included, and keeps the folder itself.
     */
    private static void deleteRecursively(File cacheDir) {
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteRecursively(f);
            }
            // A sub-folder is emptied first because File.delete fails on a non-empty directory; a
            // file that cannot be deleted is left behind without notice.
            f.delete();
        }
    }

    public static long getFolderSize(File f) {
        long size = 0;
        File flist[] = null;
        try {
            // listFiles gives null for a missing path or a plain file; the resulting
            // NullPointerException is caught, and the size gathered so far is returned, which is 0
            // when nothing was listed.
            flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFolderSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static long getFolderSize(String filePath) {
        long total_size = 0;
        File flist[] = null;
        // Unlike the File overload, this one turns away empty, missing and non-folder paths up
        // front with 0.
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
                    total_size = total_size + getFolderSize(flist[i]);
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
        // Sizes under 1 GB are shown in MB, sizes under 1 TB in GB, and larger ones in TB, all
        // rounded half-up to two places. For example, 1610612736 bytes is 1536 MB or 1.5 GB and
        // gives "1.50GB", while 524288 bytes gives "0.50MB".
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
        // Built from the double itself rather than from its string form, so the exact binary value
        // of the double is what gets rounded.
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
    }
}
