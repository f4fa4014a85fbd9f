/*
 * Classifies a path as image or video by the MIME type Android's MimeTypeMap gives for its
 * lower-cased extension. A null path or an unknown extension returns false from both checks.
 */
package com.belribex.template;

import android.webkit.MimeTypeMap;

/**
 * Image or video, by the path's extension.
 */
public final class MediaTypeUtils {

    private MediaTypeUtils() {
    }

    private static String mimeOf(String path) {
        if (path == null) {
            return null;
        }
        // With no dot, lastIndexOf gives -1, so the whole path is looked up as the extension;
        // "clip", for example, is looked up as "clip".
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean isImage(String path) {
        String mime = mimeOf(path);
        return mime != null && mime.startsWith("image/");
    }

    public static boolean isVideo(String path) {
        String mime = mimeOf(path);
        return mime != null && mime.startsWith("video/");
    }
}
