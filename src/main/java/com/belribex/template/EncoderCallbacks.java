/*
 * Encoder contract: encode pushes raw input, drain pulls encoded output, and release frees the
 * codec; EncoderListener hears about configuration, format changes, output buffers and release.
 */
package com.belribex.template;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface EncoderCallbacks {
    /**
     * 释放资源
     */
    void release();

    void encode(ByteBuffer buffer, int offset, int length, long presentationTimeUs);

    void drain(boolean endOfStream);

    interface EncoderListener {
        String getOutputPath();
        void onFormatChanged(MediaFormat format);
        void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
        void onConfigured();
        void onReleased();
    }
}
