/*
 * Encodes video to H.264 with a MediaCodec whose input is a Surface. The constructor configures
 * and starts the codec. Frames are drawn into getSurface(), and drain() moves encoded output to
 * the listener until input stalls or end of stream. release() frees the surface, then the codec.
 * The listener is told of configuration, format changes, each output buffer and release.
 */
package com.belribex.template;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264的硬编码
 */
@TargetApi(18)
public final class AvcVideoEncoder implements VideoEncoder {

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private EncoderCallbacks.EncoderListener callback;
    private Surface surface;

    private int width;
    private int height;
    private float frameRate;

    public AvcVideoEncoder(int width, int height, float frameRate, EncoderCallbacks.EncoderListener callback) throws IOException, IllegalStateException {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.callback = callback;

        // The bit rate is 0.35 bits per YUV 4:2:0 byte per frame. For 1280×720 at 30 fps, that is
        // 0.35 × 921 600 × 1.5 × 30 = 14 515 200 bits per second.
        configure("video/avc", this.width, this.height, (int) (0.35f * width * height * 3f / 2f * this.frameRate), this.frameRate);
    }

    /**
     * MediaCodec配置，编码而已，所以是压缩配置
     *
     * @param mime      编码的mime
     * @param width     编码宽
     * @param height    编码高
     * @param bitRate   编码码率
     * @param frameRate 编码帧率
     * @throws IOException
     * @throws IllegalStateException
     */
    private void configure(String mime, int width, int height, int bitRate, float frameRate) throws IOException, IllegalStateException {
        // 封装编码输出的格式参数
        MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(mime, width, height);

        // COLOR_FormatSurface is what lets createInputSurface() supply the encoder's input.
        outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputVideoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every 2 seconds.
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

        // Prefers the encoder chosen by MediaCodecUtils and falls back to the platform default for
        // the MIME type.
        MediaCodecInfo info = MediaCodecUtils.getAvcEncoder();
        if (null != info) {
            codec = MediaCodec.createByCodecName(info.getName());
        }

        if (null == codec) {
            codec = MediaCodec.createEncoderByType(outputVideoFormat.getString(MediaFormat.KEY_MIME));
        }

        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        // 将这个封装好的format赋给MediaCodec，并告诉codec是可编码的
        codec.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // 使用编码器的输入 Surface 作为输入
        surface = codec.createInputSurface();

        // Called after the input surface exists and before start().
        if (callback != null) {
            callback.onConfigured();
        }

        codec.start();
    }

    /**
     * 编码器的输入 Surface
     */
    @Override
    public final Surface getSurface() {
        return surface;
    }

    @Override
    public final void release() throws IllegalStateException {
        // The input surface is released before the codec is stopped and released. The codec field
        // is then nulled, so a second call skips the codec.
        surface.release();

        if (null != codec) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (callback != null) {
            callback.onReleased();
        }
    }

    @Override
    public final void encode(ByteBuffer yv12ImageBuf, int width, int height, long presentationTimeUs) {

    }

    /**
     * 取出编码数据
     *
     * @param endOfStream 是否结束输入并取出全部剩余数据
     */
    @Override
    public final void drain(boolean endOfStream) {
        if (endOfStream) {
            codec.signalEndOfInputStream();
        }

        // Array of output buffers. It must be refetched on INFO_OUTPUT_BUFFERS_CHANGED, or stale
        // buffers would be indexed.
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

        boolean firstDraining = true;
        // At the end of the stream the wait is bounded (3 s of 10 ms polls with no output): an
        // encoder that never ends its stream fails the export instead of holding it for ever.
        int idlePolls = 0;
        loop:
        while (true) {
            // The first poll waits up to 10 ms and later polls do not wait, unless end of stream
            // was signalled, in which case polls wait for the EOS buffer (300 empty ones at most).
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, (endOfStream || firstDraining) ? 10000 : 0);
            //    endOfStream为true时，会一直循环，直到数据全部出栈
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break loop;
                }
                if (++idlePolls > 300) {
                    throw new IllegalStateException("video encoder did not end its stream");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format is fetched only when a listener exists to receive it.
                if (callback != null) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    callback.onFormatChanged(newFormat);
                }
            } else if (encoderStatus < 0) {
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                // Codec config data is released without being passed on, because its size is set
                // to zero.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 编解码器配置数据不作为帧输出
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    if (callback != null) {
                        // 回调编码后的数据
                        callback.onOutputBuffer(encodedData,bufferInfo);
                    }
                }

                // Each dequeued buffer is returned to the codec whether or not it was delivered.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break loop;
                }
                firstDraining = false;
            }
        }
    }

}
