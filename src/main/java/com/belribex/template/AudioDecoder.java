/*
 * Decodes the audio track of a file to PCM with MediaExtractor and MediaCodec, and pushes each
 * decoded buffer to a SampleCallback. getAudioInfo can read the track format ahead of time through
 * a short-lived extractor of its own. decode() blocks: it opens its own extractor and codec, runs
 * decodeLoop until end of stream or stop(), then releases both in finally blocks. seek() works
 * only inside that window, since the extractor and decoder fields are non-null only while decode()
 * runs. stopRequested is volatile, so a stop() from another thread is seen by the loop.
 */
package com.belribex.template;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AudioDecoder implements AudioDataSource {
    private volatile boolean stopRequested; // 停止请求
    /**
     * When decode() finishes, normally or by exception, it sets decodeDone and calls notifyAll on
     * this lock, so any thread waiting on it wakes up.
     */
    private final Object lock = new Object();
    /** 输入的音频文件 */
    private Object dataSource;
    /**
     * 是否循环。如果循环，解码到末尾时会seek回起始位置继续拿音频数据。
     * 为true时解码不会自行结束
     */
    private boolean looping;
    private boolean decodeDone = false;

    /** 媒体文件解析器 */
    private MediaExtractor extractor;
    private int trackIndex;

    private MediaCodec decoder;
    /**
     * One instance is reused for every dequeueOutputBuffer call, and callbacks receive this same
     * object, so its contents change once they return.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private SampleCallback callback = null;
    /**
     * Filled by getAudioInfo or by decode(); applyFormat overwrites this same instance, so a
     * reference handed out earlier sees the values from the latest decode.
     */
    private AudioConfig audioInfo;

    public AudioDecoder(File path) throws IOException {
        this(path, (byte)0);
    }

    /**
     * A null path leaves dataSource null, which decode() rejects with FileNotFoundException and
     * getConfig with IOException.
     */
    public AudioDecoder(File path, byte reserved) throws IOException {
        if (path != null) {
            dataSource = path;
        }
    }

    @Override
    public final void setSource(File path) {
        dataSource = path;
    }

    @Override
    public final void setListener(SampleCallback cb) {
        callback = cb;
    }

    @Override
    public final AudioConfig getConfig() throws IOException {
        // Read once and then cached; afterwards only applyFormat, through this call or decode(),
        // changes it.
        if (audioInfo == null) {
            readTrackInfo();
        }
        return audioInfo;
    }

    private void readTrackInfo() throws IOException {
        MediaExtractor ext = null;
        try {
            // Uses a local extractor, released in finally, so the extractor field used by decode()
            // is left untouched.
            ext = new MediaExtractor();
            if (dataSource instanceof FileDescriptor) {
                ext.setDataSource((FileDescriptor)dataSource);
            } else {
                if (!(dataSource instanceof File)) {
                    throw new IOException("文件错误");
                }
                ext.setDataSource(((File)dataSource).toString());
            }
            // A negative index means the file has no audio track; here that is an IOException,
            // while openDecoder throws RuntimeException for the same case.
            int i = MediaCodecUtils.selectAudioTrack(ext);
            if (i < 0) {
                throw new IOException("无法从文件中找到音频轨：" + dataSource.toString());
            }
            ext.selectTrack(i);
            this.applyFormat(ext.getTrackFormat(i));
        } finally {
            if (ext != null) {
                ext.release();
            }
        }
    }

    private void applyFormat(final MediaFormat format) {
        if (audioInfo == null) {
            audioInfo = new AudioConfig();
        }
        audioInfo.mimeType = format.getString("mime");
        audioInfo.sampleRate = format.getInteger("sample-rate");
        audioInfo.channels = format.getInteger("channel-count");
        // When the track format has no pcm-encoding key, 16-bit PCM is assumed.
        if (format.containsKey("pcm-encoding")) {
            audioInfo.encoding = format.getInteger("pcm-encoding");
        } else {
            audioInfo.encoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        audioInfo.durationUs = format.getLong("durationUs");
    }

    @Override
    public final void setLooping(boolean loop) {
        looping = loop;
    }

    @Override
    public final void prepare() throws Exception {
        try {
            openDecoder();
        } finally {
            // The flag is set in finally, so waiters are released even when openDecoder throws;
            // the exception still propagates to the caller.
            synchronized(lock) {
                decodeDone = true;
                lock.notifyAll();
            }
        }
    }

    private void openDecoder() throws Exception {
        // Refuses a second concurrent decode, because both fields are non-null only between here
        // and the finally below.
        if (decoder != null || extractor != null) {
            throw new IOException("正在解码视频");
        }

        // A null source fails here; only a File gets a readability check up front, and any other
        // object type fails below with IOException.
        if (dataSource == null) {
            throw new FileNotFoundException("源文件为null");
        } else if (dataSource instanceof File && (!((File)dataSource).canRead())) {
            throw new FileNotFoundException("无法读取文件：" + dataSource.toString());
        }

        decodeDone = false;
        boolean codecStarted = false;
        try {
            extractor = new MediaExtractor();
            if (dataSource instanceof FileDescriptor) {
                extractor.setDataSource((FileDescriptor)dataSource);
            } else if (!(dataSource instanceof File)) {
                throw new IOException("文件错误");
            } else {
                extractor.setDataSource(((File) dataSource).toString());
            }
            trackIndex = MediaCodecUtils.selectAudioTrack(extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("无法从文件中找到音频轨：" + dataSource.toString());
            }

            extractor.selectTrack(trackIndex);
            MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
            applyFormat(mediaFormat);
            decoder = MediaCodec.createDecoderByType(mediaFormat.getString("mime"));
            // If stop() was called before this point, the codec is created and released without
            // being configured or started, and decode returns with no output.
            if (!stopRequested) {
                decoder.configure(mediaFormat, null, null, 0);
                decoder.start();
                // codecStarted makes the finally call stop() only on a codec that actually reached
                // start().
                codecStarted = true;
                decodeLoop();
            }
        } finally {
            // The nested finally releases the extractor even if stopping or releasing the codec
            // throws; nulling both fields reopens the guard at the top for the next decode().
            try {
                if (decoder != null) {
                    if (codecStarted) {
                        decoder.stop();
                    }
                    decoder.release();
                    decoder = null;
                }
            } finally {
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                // A stop() ends the decode that it meets, or cancels the next one; the prepare()
                // after that decodes afresh.
                stopRequested = false;
            }
        }

    }

    @Override
    public final void seekTo(long timestamp, int mode, boolean flush) throws IllegalStateException {
        // Valid only while decode() is running, since that is the only time both fields are set.
        if (decoder == null || extractor == null) {
            throw new IllegalStateException("当前不在播放状态");
        }

        extractor.seekTo(timestamp, mode);
        // Flushing drops queued input and pending output; decodeLoop asks for it on a loop restart
        // because the codec has already emitted end of stream.
        if (flush) {
            decoder.flush();
        }
    }

    @Override
    public final void stop() {
        // Only sets the flag; the decoding thread notices it at its next check and then releases
        // everything in openDecoder's finally.
        stopRequested = true;
    }

    private void decodeLoop() {
        // The input buffer array is fetched once and indexed by the values that dequeueInputBuffer
        // returns.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        long presentationTimeNano = -1;
        // Makes shouldStop run once per queued sample, rather than on every pass where no input
        // buffer was free.
        boolean callbackPending = true;
        boolean outputDone = false;
        boolean inputDone = false;
        while (!outputDone) {
            if (stopRequested) {
                return;
            }
            boolean callbackStop = false;
            if (!inputDone) {
                // 要停了吗？
                if (callback != null && callbackPending) {
                    callbackStop = callback.fillInput(extractor);
                    callbackPending = false;
                }
                if (stopRequested) {
                    break;
                }

                // Waits up to 5000 µs; a negative index means no buffer was free this pass, and
                // the loop moves on to drain output.
                int decoderInputBufferIndex = decoder.dequeueInputBuffer(5000);
                if (decoderInputBufferIndex >= 0) {
                    if (presentationTimeNano == -1) {
                        presentationTimeNano = System.nanoTime();
                    }
                    ByteBuffer buffer = decoderInputBuffers[decoderInputBufferIndex];
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    // A negative size (no more data) or a true shouldStop both queue an empty
                    // buffer with the end-of-stream flag instead; with shouldStop, the sample
                    // already read is not queued.
                    if (sampleSize >= 0 && !callbackStop) {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            new StringBuilder("WEIRD: got sample from track ").append(extractor.getSampleTrackIndex()).append(", expected ").append(trackIndex);
                        }

                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(decoderInputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                        callbackPending = true;
                    } else {
                        decoder.queueInputBuffer(decoderInputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        callbackPending = true;
                    }
                }
            }

            if (!outputDone) {
                boolean restart = false;
                int result = decoder.dequeueOutputBuffer(bufferInfo, 5000);
                if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 暂无输出
                } else if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // 输出缓冲区已变更
                } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new format is read but not stored, so audioInfo keeps the extractor's
                    // values.
                    decoder.getOutputFormat();
                } else if (result < 0) {
                    throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + result);
                } else {
                    if (presentationTimeNano != 0) {
                        System.nanoTime();
                        presentationTimeNano = 0;
                    }

                    // With looping on, end of stream never ends the loop, even when it came from
                    // shouldStop returning true; only stop() does.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { // 流结束
                        if (looping) {
                            restart = true;
                        } else {
                            outputDone = true;
                        }
                    }

                    // Buffers with no payload are released without a callback; position and limit
                    // are set so the callback sees exactly the valid bytes.
                    boolean payloadLeft = bufferInfo.size != 0;
                    if (payloadLeft) {
                        ByteBuffer outputBuffer = decoder.getOutputBuffers()[result];
                        ((Buffer) outputBuffer).position(bufferInfo.offset);
                        ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                        if (callback != null) {
                            // The callback must finish with the buffer before it returns, because
                            // releaseOutputBuffer below hands the buffer back to the codec.
                            callback.onDecodedBuffer(outputBuffer, bufferInfo);
                        }
                    }
                    decoder.releaseOutputBuffer(result, false);
                    // Rewinding comes after the output buffer is released, since the flush inside
                    // seek invalidates outstanding buffer indices; clearing inputDone makes input
                    // feeding resume from the start.
                    if (restart) {
                        seekTo(0, 2, true);
                        if (callback != null) {
                            callback.onEndOfStream();
                        }
                        inputDone = false;
                    }
                }
            }
        }
    }
}
