/*
 * Audio source contract on top of MediaControl: callers can query the track format as an
 * AudioConfig and register a SampleCallback that can end input, is told when looping restarts, and
 * receives decoded buffers.
 */
package com.belribex.template;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface AudioDataSource extends MediaControl {
    /**
     * 获取音频信息
     * @return 音频信息
     * @throws IOException 读取错误
     */
    AudioConfig getConfig() throws IOException;

    /**
     * 设置回调
     * @param cb 回调
     */
    void setListener(SampleCallback cb);

    interface SampleCallback {
        /**
         * 返回true时结束输入
         */
        boolean fillInput(MediaExtractor extractor);

        /**
         * 循环回到起始位置时调用
         */
        void onEndOfStream();

        /**
         * 返回解码后的音频缓冲区
         */
        void onDecodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    }
}
