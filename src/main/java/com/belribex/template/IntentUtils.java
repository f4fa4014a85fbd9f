/*
 * Points an Intent at a local file through a file-scheme Uri plus a MIME type.
 */
package com.belribex.template;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class IntentUtils {
    public static void setFileData(Intent intent, String type, File file) {
        Uri uri = Uri.fromFile(file);
        // Set together because Intent.setData and setType each clear the other field.
        intent.setDataAndType(uri, type);
    }
}
