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
    AudioConfig getAudioInfo() throws IOException;

    /**
     * 设置回调
     * @param cb 回调
     */
    void setCallback(SampleCallback cb);

    /** 音频文件信息 */
    final class AudioConfig {
        /**
         * mimeType is package-private and left out of toString, unlike the public fields.
         */
        String mimeType;        // 音频类型
        public int sampleRate;  // 采样率
        public int channelCount;// 采样通道
        public int audioFormat; // 采样格式
        public long duration;   // 一共长度

        @Override
        public final String toString() {
            return "AudioInfo{sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", audioFormat=" + audioFormat + ", duration=" + duration + "}";
        }
    }

    interface SampleCallback {
        /**
         * 返回true时结束输入
         */
        boolean shouldStop(MediaExtractor extractor);

        /**
         * 循环回到起始位置时调用
         */
        void onLoopRestart();

        /**
         * 返回解码后的音频缓冲区
         */
        void onSampleBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    }
}
