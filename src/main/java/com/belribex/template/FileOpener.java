/*
 * Builds a view intent for the file with a MIME type looked up from its extension, starts it, and
 * logs when no activity handles it.
 */
package com.belribex.template;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens a file in the app the system picks for its type (from the file's extension).
 */
public final class FileOpener {

    private FileOpener() {
    }

    public static void openFile(Context context, File file) {
        String name = file.getName();
        // A name without a dot yields the whole name as extension, since lastIndexOf gives -1 and
        // the substring starts at 0; "clip.MP4" gives "mp4".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An unknown extension falls back to the wildcard type rather than sending no type.
        intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
        // NEW_TASK lets a non-activity context start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("FileOpener", "no app opens " + file, e);
        }
    }
}
