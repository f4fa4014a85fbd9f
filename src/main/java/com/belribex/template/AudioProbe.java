/*
 * Probes a media file's first audio track.
 */
package com.belribex.template;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a non-empty path. probe reads the format through AudioDecoder and reduces it to a
 * MediaFile.Info.
 */
public class AudioProbe {
    private final String path;

    public AudioProbe(String path) throws IOException {
        // A null or empty path fails here at construction, and hasAudio turns that failure into
        // false.
        if (TextUtils.isEmpty(path)) {
            throw new IOException("no audio file");
        }
        this.path = path;
    }

    public static boolean hasAudio(String path) {
        try {
            // Any IOException, including a decoder failure that probe wraps, gives false instead
            // of propagating.
            return new AudioProbe(path).probe() != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The first audio track's mime type and duration in µs. */
    public MediaFile.Info probe() throws IOException {
        AudioConfig config;
        // AudioDecoder's runtime failures are rethrown as IOException, so callers handle one
        // checked type.
        try {
            config = new AudioDecoder(new File(path)).getConfig();
        } catch (RuntimeException e) {
            throw new IOException("cannot read audio of " + path, e);
        }
        MediaFile.Info info = new MediaFile.Info();
        info.mimeType = config.mimeType;
        info.duration = config.durationUs;
        return info;
    }
}
