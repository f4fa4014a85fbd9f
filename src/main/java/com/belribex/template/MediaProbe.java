/*
 * Video source contract on top of MediaControl: it adds a video info query, a Surface to render
 * into, and a DecodeCallback that decides rendering per timestamp and is told about frames and the
 * end.
 */
package com.belribex.template;

import android.media.MediaExtractor;
import android.view.Surface;

import java.io.IOException;

public interface MediaProbe extends MediaControl, MediaFile {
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
    void setListener(DecodeCallback cb);

    /** 视频解码回调 */
    interface DecodeCallback {
        /** 返回true时结束输入 */
        boolean onInputSample(MediaExtractor extractor);
        /** 返回true时跳过该帧，不送显 */
        boolean shouldSkipFrame(long timeUs);
        void onFrameReleased(long presentationTimeUs);
        void onEndOfStream();
    }
}
