/*
 * The edit screen's name for VideoFile: probe() reads the info, extractFrames the timeline
 * thumbnails.
 */
package com.belribex.template;

import android.graphics.Bitmap;

import java.io.IOException;

public class VideoProbe extends VideoFile {
    public VideoProbe(String path) throws IOException {
        super(path);
        getInfo();
    }

    public Info probe() throws IOException {
        return getInfo();
    }

    /** One frame per thumbnail of width x height that fits the video's duration, one a second. */
    public void extractFrames(int width, int height, final FrameCallback callback) throws IOException {
        int count = (int) Math.max(1, (getInfo().duration + 999_999) / 1_000_000);
        decodeFrames(width, height, count, new VideoFile.FrameCallback() {
            @Override
            public void onDecodeStart() {
                callback.onStart();
            }

            @Override
            public void onFrame(Bitmap bitmap) {
                callback.onFrame(bitmap);
            }

            @Override
            public void onDecodeFinish() {
                callback.onComplete();
            }
        });
    }

    public interface FrameCallback {
        void onStart();

        void onFrame(Bitmap bitmap);

        void onComplete();
    }
}
