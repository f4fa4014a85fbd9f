/*
 * A video file read through MediaMetadataRetriever: its info (size, rotation, duration in µs)
 * and frames as bitmaps.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class VideoFile implements MediaFile {
    private final String path;
    /**
     * Opened lazily by retriever() and set back to null by release(), after which the next call
     * opens it again.
     */
    private MediaMetadataRetriever retriever;
    private Info info;
    private volatile boolean cancelled;

    public VideoFile(String path) {
        this.path = path;
    }

    /**
     * Shares its lock with getInfo, getFrameAt and release, so the retriever is not released while
     * another of them is using it.
     */
    private synchronized MediaMetadataRetriever retriever() throws IOException {
        if (retriever == null) {
            // A missing or non-file path becomes an IOException before the retriever is ever
            // created.
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                throw new IOException("no video file: " + path);
            }
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(path);
            } catch (RuntimeException e) {
                // A retriever that fails to open is released and never stored, so the next call
                // tries again.
                r.release();
                throw new IOException("cannot read " + path, e);
            }
            retriever = r;
        }
        return retriever;
    }

    public synchronized Info getInfo() throws IOException {
        if (info == null) {
            MediaMetadataRetriever r = retriever();
            Info i = new Info();
            i.mimeType = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            i.width = parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            i.height = parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            i.rotation = parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // The metadata duration is in milliseconds; × 1000 gives microseconds. Missing or
            // unparsable values give 0.
            i.duration = parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            info = i;
        }
        return info;
    }

    public Info getMetadata() throws IOException {
        return getInfo();
    }

    /**
     * Null or non-numeric metadata becomes 0 rather than an exception.
     */
    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized Bitmap getFrameAt(long timeUs) throws IOException {
        // OPTION_CLOSEST_SYNC returns the sync frame nearest the asked time, so a frame may come
        // from a slightly different time.
        return retriever().getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    public Bitmap getFirstFrame() throws IOException {
        return getFrameAt(0);
    }

    public Bitmap getFrame() throws IOException {
        return getFrameAt(0);
    }

    public Bitmap extractFrame() throws IOException {
        return getFrameAt(0);
    }

    /** Decodes count frames spread evenly over the video, each scaled to width x height. */
    public void decodeFrames(int width, int height, int count, FrameCallback callback) throws IOException {
        // Reset so that a cancel from an earlier run does not stop this one.
        cancelled = false;
        long duration = getInfo().duration;
        callback.onDecodeStart();
        for (int i = 0; i < count && !cancelled; i++) {
            // Example: duration 10,000,000 µs and count 4 give 0, 2.5 s, 5 s and 7.5 s; the end
            // itself is never sampled. With count 0 no frames are decoded, but start and finish
            // still fire.
            long timeUs = count > 1 ? duration * i / count : 0;
            Bitmap frame = getFrameAt(timeUs);
            // Frames pass through unscaled when width or height is 0 or less. A null frame still
            // goes to the callback.
            if (frame != null && width > 0 && height > 0) {
                frame = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            callback.onFrame(frame);
        }
        callback.onDecodeFinish();
    }

    public void cancel() {
        // The flag stops decodeFrames before its next frame, and onDecodeFinish still fires.
        // release frees the retriever.
        cancelled = true;
        release();
    }

    public void close() {
        release();
    }

    public synchronized void release() {
        if (retriever != null) {
            try {
                // Any IOException is only logged; the field is cleared either way, so the next
                // call opens a new retriever.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            retriever = null;
        }
    }

    public interface FrameCallback {
        void onDecodeStart();

        void onFrame(Bitmap bitmap);

        void onDecodeFinish();
    }
}
