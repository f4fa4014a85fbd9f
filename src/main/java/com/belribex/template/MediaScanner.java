package com.belribex.template;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media store pick up a newly written file, so galleries and the video lists see it.
 */
public final class MediaScanner {

    private MediaScanner() {
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
