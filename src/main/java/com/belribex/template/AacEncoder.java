/*
 * Wraps a MediaCodec AAC encoder that takes raw PCM through encode() and hands encoded buffers to
 * an EncoderListener from drain(). The constructor configures and starts the codec, so encode and
 * drain can be used straight away. release() stops the codec and sets it to null, after which both
 * encode and drain would fail on the null codec. drain(true) first queues end of stream through
 * encode(null), then waits for the encoder's final buffer.
 */
package com.belribex.template;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AacEncoder implements AudioEncoder {
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private EncoderListener callback;
    private int sampleRate;
    private int channelCount;
    private boolean inputEnded;

    public AacEncoder(int samplerate, int channel, EncoderListener callback) throws IOException {
        this.sampleRate = samplerate;
        this.channelCount = channel;
        this.callback = callback;
        // The bitrate is sample rate × 2 × channels; for example, 44100 Hz stereo gives 44100 × 2
        // × 2 = 176400.
        this.configure("audio/mp4a-latm", this.sampleRate, this.channelCount, samplerate * 2 * channel);
    }

    private void configure(String format, int samplerate, int channelCount, int bps) throws IOException {
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(format, samplerate, channelCount);
        mediaFormat.setInteger("bitrate", bps);
        mediaFormat.setInteger("aac-profile", 2);
        mediaFormat.setInteger("max-input-size", 1048576);

        codec = MediaCodec.createEncoderByType(mediaFormat.getString("mime"));
        codec.configure(mediaFormat, null, null, 1);
        // onConfigured runs after configure but before start.
        if (callback != null) {
            callback.onConfigured();
        }
        codec.start();
    }

    @Override
    public final void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        // onReleased fires on every call, even when the codec was already released.
        if (callback != null) {
            callback.onReleased();
        }
    }

    @Override
    public final void encode(ByteBuffer samples, int offset, int len, long presentationTimeUs) {
        // Allows up to four attempts: the counter is tested before it is decremented, so failures
        // at 3, 2 and 1 retry, and the failure at 0 logs and drops the samples.
        byte leftWebpCount = 3;
        while (true) {
            int inputBufferIndex = codec.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                // Sets position and limit on the caller's buffer and copies len bytes; len must
                // fit in the codec input buffer, or put throws BufferOverflowException.
                if (samples != null) {
                    ((Buffer) samples).position(offset);
                    ((Buffer) samples).limit(offset + len);
                    inputBuffer.put(samples);
                    codec.queueInputBuffer(inputBufferIndex, 0, len, presentationTimeUs, 0);
                } else {
                    // A null buffer queues an empty input with the end-of-stream flag, the same
                    // flag that drain waits for to finish.
                    codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                break;
            } else {
                // Draining output lets the codec free an input buffer for the next attempt.
                drain(false);
                if (leftWebpCount-- > 0) {
                    continue;
                }
                Log.e("AudioEncoderCore", "queueInputBuffer Error!");
                break;
            }
        }
    }

    @Override
    public final void setInputEnded(boolean inputEnded) {
        this.inputEnded = inputEnded;
    }

    @Override
    public final void finish() {
        try {
            drain(inputEnded);
        } finally {
            release();
        }
    }

    private void signalEndOfStream() {
        encode(null, 0, 0, 0);
    }

    @Override
    public final void drain(boolean endOfStream) {
        if (endOfStream) {
            signalEndOfStream();
        }

        boolean noneDrained = true;
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        // At the end of the stream the wait is bounded (3 s of 10 ms polls with no output).
        int idlePolls = 0;

        while (true) {
            // Waits 10 ms while ending the stream or until the first buffer is drained, then polls
            // with no wait, so a normal drain empties what is ready without blocking on later
            // output.
            long timeoutUs = (endOfStream || noneDrained) ? 10000 : 0;
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At end of stream, one timeout does not stop the loop; it keeps waiting for the
                // final flagged buffer.
                if (!endOfStream) {
                    break;
                }
                if (++idlePolls > 300) {
                    throw new IllegalStateException("audio encoder did not end its stream");
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Reported in an end-of-stream drain too: with short audio that drain is the first.
                if (callback != null) {
                    MediaFormat mediaFormat = codec.getOutputFormat();
                    callback.onFormatChanged(mediaFormat);
                }
            } else if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                if (outputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                }

                // Buffers carrying the codec-config or end-of-stream flag get size 0, so they are
                // released without reaching onOutputBuffer.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                    if (callback != null) {
                        callback.onOutputBuffer(outputBuffer, bufferInfo);
                    }
                }

                codec.releaseOutputBuffer(outputBufferIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        break;
                    }
                    break;
                }
                noneDrained = false;
            }
        }

    }
}
