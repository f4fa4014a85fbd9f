/*
 * Resolves the folder and file paths the app writes to and offers small file helpers. Most getters
 * call dir, resDir or dataDir, which place a name under StorageManager2's root, under the res
 * folder or under StorageManager2's data root, and return the absolute path of
 * StorageManager2.dir's result. Many public getters are aliases that return the same path under
 * another name. saveBitmap and saveTemplateInfo report failure only through the log and, for
 * saveBitmap, a null result.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.belribex.templateandroid.entity.TemplateBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's folders, all under StorageManager2's root:
 * cache/ (render caches), data/ (stickers, covers, lists), temp/ (per-screen scratch files),
 * work/ (the bind screen's render output and temporary draft), drafts/, res/ (downloaded
 * templates, music, fonts, filters, text styles, stickers), video/, crop/, log/, apk/,
 * download/ and save/ (exported videos and their covers).
 */
public final class PathUtils {

    private static final String TAG = "PathUtils";

    /**
     * These constants start with the separator so they can be appended to a folder path: a folder
     * plus FONT_DIR ends in "/font".
     */
    public static final String FONT_DIR = File.separator + "font";
    public static final String IMAGE_DIR = File.separator + "image";
    public static final String VIDEO_DIR = File.separator + "video";
    /** The bind screen's rendered video, appended to StorageManager2.getOutputDir. */
    public static final String OUTPUT_FILE_NAME = File.separator + "output.mp4";

    private PathUtils() {
    }

    private static String dir(Context context, String name) {
        return StorageManager2.dir(StorageManager2.getRootDir(context), name).getAbsolutePath();
    }

    private static String resDir(Context context, String name) {
        // Nests under getResDir's path rather than the root, so the res folder is resolved on each
        // call before the subfolder.
        return StorageManager2.dir(new File(getResDir(context)), name).getAbsolutePath();
    }

    private static String dataDir(Context context, String name) {
        // Uses StorageManager2.getDataRoot as the parent instead of the root.
        return StorageManager2.dir(StorageManager2.getDataRoot(context), name).getAbsolutePath();
    }

    public static String getTempDir(Context context) {
        return dir(context, "temp");
    }

    /** Holds the temporary draft ("tmp/drafts.bin"); kept apart from getTempDir, which screens delete. */
    public static String getWorkDir(Context context) {
        // Not dir(context, "work"). The path is StorageManager2.getOutputDir, which differs from
        // this class's getOutputDir, the save folder.
        return StorageManager2.getOutputDir(context).getAbsolutePath();
    }

    public static String getDraftsDir(Context context) {
        return dir(context, "drafts");
    }

    /**
     * getDraftsRoot and getDraftDir both return the drafts folder itself, not a folder per draft.
     */
    public static String getDraftsRoot(Context context) {
        return getDraftsDir(context);
    }

    public static String getDraftDir(Context context) {
        return getDraftsDir(context);
    }

    public static String getResDir(Context context) {
        return dir(context, "res");
    }

    public static String getTemplateDir(Context context) {
        return resDir(context, "template");
    }

    public static String getTemplateDirPath(Context context) {
        return getTemplateDir(context);
    }

    public static String getMusicDir(Context context) {
        return resDir(context, "music");
    }

    public static String musicDir(Context context) {
        return getMusicDir(context);
    }

    public static String getMusicDirPath(Context context) {
        return getMusicDir(context);
    }

    public static String getFontDir(Context context) {
        return resDir(context, "font");
    }

    public static String getFontDirPath(Context context) {
        return getFontDir(context);
    }

    public static String getFontPath(Context context) {
        return getFontDir(context);
    }

    public static String getWfPath(Context context) {
        return resDir(context, "wf");
    }

    public static String getFilterDir(Context context) {
        return resDir(context, "filter");
    }

    /** Downloaded stickers, static and animated, named by their md5. */
    public static String getMaterialDir(Context context) {
        return resDir(context, "sticker");
    }

    /**
     * getDynamicStickerDir and getStickerDirPath are aliases of the res sticker folder.
     * getStickerImageDir uses the same name under the data root, which is a different folder.
     */
    public static String getDynamicStickerDir(Context context) {
        return getMaterialDir(context);
    }

    public static String getStickerDirPath(Context context) {
        return getMaterialDir(context);
    }

    public static String getStickerImageDir(Context context) {
        return dataDir(context, "sticker");
    }

    public static String getCoverDir(Context context) {
        return dataDir(context, "cover");
    }

    public static String getRecentFilesPath(Context context) {
        // This is a file path, not a folder. It is built by plain concatenation, so
        // StorageManager2.dir is not applied, and nothing here creates the file.
        return StorageManager2.getDataRoot(context).getAbsolutePath() + File.separator + "recent_files";
    }

    public static String getResMapPath(Context context) {
        return StorageManager2.getDataRoot(context).getAbsolutePath() + File.separator + "res_map";
    }

    public static String getVideoDir(Context context) {
        return dir(context, "video");
    }

    public static String getVideoDirPath(Context context) {
        return getVideoDir(context);
    }

    public static String getCropDir(Context context) {
        return dir(context, "crop");
    }

    public static String getLogDir(Context context) {
        return dir(context, "log");
    }

    /** Exported videos and their covers. */
    public static String getOutputDir(Context context) {
        // Named like StorageManager2.getOutputDir but returns the save folder; getSaveDir and
        // getVideoSaveDir return this same path.
        return dir(context, "save");
    }

    public static String getSaveDir(Context context) {
        return getOutputDir(context);
    }

    public static String getVideoSaveDir(Context context) {
        return getOutputDir(context);
    }

    public static File getUpdateApkDir(Context context) {
        return new File(dir(context, "apk"));
    }

    public static File getDownloadApkDir(Context context) {
        return getUpdateApkDir(context);
    }

    public static File getDownloadImageDir(Context context) {
        return new File(dir(context, "download"));
    }

    public static void ensureDir(String path) {
        File dir = new File(path);
        // Acts only when the path is missing, and mkdirs also creates missing parents. A folder
        // that cannot be made shows up later, as an exception when a file in it is opened.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void deleteDir(String path) {
        FileUtils.deleteDirectory(path);
    }

    public static void deleteFile(String path) {
        // Goes through FileUtils.deleteDirectory, the same call as deleteDir.
        FileUtils.deleteDirectory(path);
    }

    /**
     * Writes bitmap into dir as name (JPEG for a .jpg/.jpeg name, else PNG; ".png" is added to a
     * name without extension) and gives its path, or null when it cannot be written.
     */
    public static String saveBitmap(String dir, Bitmap bitmap, String name) {
        ensureDir(dir);
        // The extension check uses name. "cover" becomes "cover.png", while "a.JPG" keeps its name
        // and, lowered to "a.jpg", is encoded as JPEG.
        File file = new File(dir, name.contains(".") ? name : name + ".png");
        String lower = name.toLowerCase();
        boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 matters only for JPEG; PNG ignores it. A false return from compress is
            // treated like an IOException and yields null.
            if (!bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out)) {
                Log.w(TAG, "saveBitmap " + file + " not encoded");
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "saveBitmap " + file, e);
            return null;
        } finally {
            // Runs on every path, including both early returns, so the stream is always handed to
            // FileUtils.close.
            FileUtils.close(out);
        }
    }

    /** Writes the draft folder's "<millis>.txt": line 1 the template's cover, line 2 its name. */
    public static void saveTemplateInfo(String folderPath, TemplateBean templateBean) {
        // The name is the current time in milliseconds, so each call makes a new file. The
        // exception is two calls in the same millisecond, where FileWriter overwrites the first.
        File file = new File(folderPath, System.currentTimeMillis() + ".txt");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(templateBean.getCover() + "\n" + templateBean.getName() + "\n");
        } catch (IOException e) {
            // Failures are only logged; the caller gets no signal that the info file is missing.
            Log.w(TAG, "saveTemplateInfo " + file, e);
        } finally {
            FileUtils.close(writer);
        }
    }
}
