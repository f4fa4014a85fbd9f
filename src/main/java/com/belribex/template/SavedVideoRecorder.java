package com.belribex.template;

import android.content.Context;

/**
 * Adds a saved video to the recent-files list that the profile's video list shows.
 */
public final class SavedVideoRecorder {

    private SavedVideoRecorder() {
    }

    public static void record(Context context, String path) {
        TemplateUtils.addRecentFile(context, path);
    }
}
