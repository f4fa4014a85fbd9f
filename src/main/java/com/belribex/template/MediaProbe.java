/*
 * Video source contract on top of MediaControl: it adds a video info query, a Surface to render
 * into, and a DecodeCallback that decides rendering per timestamp and is told about frames and the
 * end.
 */
package com.belribex.template;

import android.media.MediaExtractor;
import android.view.Surface;

import java.io.IOException;

public interface MediaProbe extends MediaControl {
    /**
     * 获取视频信息
     * @return 视频信息
     */
    Info getVideoInfo() throws IOException;

    /**
     * 设置当前视频渲染
     */
    void setSurface(Surface surface);

    /**
     * 设置回调
     * @param cb 回调
     */
    void setCallback(DecodeCallback cb);

    /** 视频文件信息 */
    final class Info {
        /**
         * Package-private, unlike the public size, color and duration fields.
         */
        String mimeType;            // 类型
        public int width;
        public int height;
        public int colorFormat;
        public long duration;       // 持续时间
    }

    /** 视频解码回调 */
    interface DecodeCallback {
        boolean shouldRender(long timeUs);
        boolean onExtractorReady(MediaExtractor extractor);
        void onFrame(long presentationTimeUs);
        void onEnd();
    }
}
