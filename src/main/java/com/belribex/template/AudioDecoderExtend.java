/*
 * Wraps an AudioDataSource so that its decoded PCM can be pulled by time range. The decoding side
 * calls fillInput, onDecodedBuffer and onEndOfStream, and each call is first passed to an optional
 * listener. Bytes inside [startUs, startUs + windowUs] are copied into a ring buffer, and a
 * consumer drains it with read(). setRange flags a seek, which the next fillInput carries out by
 * clearing the ring and seeking the delegate. The flags inputDone, seeking and cancelled are
 * shared between the two sides, and each change to them is signalled through the mRingBuf monitor.
 */
package com.belribex.template;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioDecoderExtend implements AudioDataSource.SampleCallback, AudioSource {

    /**
     * Source of the decoded PCM. Source, looping, prepare, seek and stop calls are forwarded to
     * it, and getConfig reads from it.
     */
    private AudioDataSource delegate;

    /**
     * Registers this object as the delegate's callback, so every decoded buffer passes through
     * onDecodedBuffer. config is read once here and is used for all later duration and frame-size
     * arithmetic.
     */
    public AudioDecoderExtend(AudioDataSource delegate) throws IOException {
        this.delegate = delegate;
        setLooping(true);
        this.delegate.setListener(this);
        config = this.delegate.getConfig();
        mRingBuf = new RingBuffer();
    }

    /**
     * Optional listener. It gets each callback unchanged, whether or not the buffer falls inside
     * the range.
     */
    private SampleCallback listener;

    @Override
    public final void setListener(SampleCallback listener) {
        this.listener = listener;
    }

    @Override
    public final AudioConfig getConfig() throws IOException {
        return delegate.getConfig();
    }

    private AudioConfig config;
    /**
     * Both values are in microseconds and stay -1 and 0 until setRange is called.
     */
    private long startUs = -1, windowUs = 0;

    /**
     * Set when decoded output reaches the end of the window or the stream ends. After that, read()
     * returns -1 once the ring is empty, and fillInput blocks until a new range or a cancel.
     */
    private volatile boolean inputDone = false;
    /**
     * Set by setRange and cleared by the next fillInput, which then performs the seek.
     */
    private volatile boolean seeking = false;

    @Override
    public final void setSource(File source) {
        delegate.setSource(source);
    }

    @Override
    public final void setLooping(boolean looping) {
        delegate.setLooping(looping);
    }

    @Override
    public final void prepare() throws Exception {
        delegate.prepare();
    }

    @Override
    public final void seekTo(long positionUs, int mode, boolean flush) throws IllegalStateException {
        delegate.seekTo(positionUs, mode, flush);
    }

    @Override
    public final boolean fillInput(MediaExtractor extractor) {
        // Blocks while input is done and the call is not cancelled. Without a pending seek, it
        // asks the listener to fill input, and returns false when there is no listener. With a
        // pending seek, it clears the ring and seeks the delegate, then loops to hand the request
        // on.
        while (true) {
            synchronized (mRingBuf) {
                try {
                    while (inputDone && !cancelled) {
                        mRingBuf.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (cancelled) {
                    return false;
                }
            }
            if (!seeking) {
                return listener != null && listener.fillInput(extractor);
            }
            synchronized (mRingBuf) {
                seeking = false;
                inputDone = false;
                mRingBuf.clear();
            }
            // Seeks 100 ms before the range start, clamped to 0, so decoding has a lead-in. For
            // example, startUs 50 000 seeks to 0. A start that lies beyond the duration instead
            // marks input done.
            if (startUs - 100 * 1000 < config.durationUs) {
                seekTo(Math.max(startUs - 100 * 1000, 0), 0, true);
                continue;
            }
            // 起始位置超出时长，标记输入结束
            synchronized (mRingBuf) {
                inputDone = true;
                mRingBuf.notifyAll();
            }
        }
    }

    @Override
    public final void onDecodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (listener != null) {
            listener.onDecodedBuffer(buffer, bufferInfo);
        }

        // Holds bits per sample (16 by default, 8 or 32); it is divided by 8 below to get bytes.
        int bytesPerSample = 16;
        switch (config.encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                bytesPerSample = 8;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                bytesPerSample = 32;
                break;
        }
        long duration = MediaCodecUtils.estimateDurationUs(bufferInfo.size, config.sampleRate, config.channels, bytesPerSample);
        // Proceeds only when this buffer overlaps the window.
        if (bufferInfo.presentationTimeUs <= startUs + windowUs && bufferInfo.presentationTimeUs + duration >= startUs) {
            // Maps the time offset to a byte offset. For example, with size 4096, duration 20 000
            // µs, pts 0 and startUs 5003, round(4096 × 0.25015) = 1025. The next line trims that
            // to 1024 for 16-bit stereo, whose frames are 4 bytes.
            int positionStart = Math.round(bufferInfo.size * Math.max(0, (startUs - bufferInfo.presentationTimeUs) / (float) duration));
            positionStart -= positionStart % (config.channels * bytesPerSample / 8);
            // The fraction is capped at 1, so the end never passes the buffer's size.
            int positionEnd = Math.round(bufferInfo.size * Math.min(1, (startUs + windowUs - bufferInfo.presentationTimeUs) / (float) duration));
            positionEnd -= positionEnd % (config.channels * bytesPerSample / 8);
            buffer.position(bufferInfo.offset + positionStart);
            buffer.limit(bufferInfo.offset + positionEnd);
            writeToRing(buffer);
        }

        synchronized (mRingBuf) {
            // Input is not marked done while a seek is pending, so a buffer from before a range
            // change cannot end the new range.
            if (!seeking && bufferInfo.presentationTimeUs + duration >= startUs + windowUs) {
                inputDone = true;
            }
            mRingBuf.notifyAll();
        }
    }

    /**
     * Copies the buffer in 1024-byte pieces, waiting before each piece until the ring has room. A
     * seek or cancel also ends the wait. On cancel, the rest of the buffer is dropped.
     */
    private void writeToRing(ByteBuffer buffer) {
        if (chunk == null) {
            chunk = new byte[1024];
        }
        int bytesRemain = buffer.remaining();
        try {
            do {
                int bytesWrite = Math.min(chunk.length, bytesRemain);
                synchronized (mRingBuf) {
                    while (mRingBuf.freeSpace() < bytesWrite && !seeking && !cancelled) {
                        mRingBuf.wait();
                    }
                }
                if (cancelled) {
                    break;
                }
                buffer.get(chunk, 0, bytesWrite);
                if (!mRingBuf.write(chunk, bytesWrite)) {
                    Log.e("AudioDecoderExtend", "mRingBuf.write: false");
                }
                bytesRemain -= bytesWrite;
            } while (bytesRemain > 0);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final void onEndOfStream() {
        if (listener != null) {
            listener.onEndOfStream();
        }
        synchronized (mRingBuf) {
            if (!seeking) {
                inputDone = true;
                mRingBuf.notifyAll();
            }
        }
    }

    private volatile boolean cancelled;

    /**
     * The delegate is stopped first, then every waiter is woken, so fillInput returns false and
     * read returns -1.
     */
    @Override
    public final void stop() {
        delegate.stop();
        cancelled = true;
        synchronized (mRingBuf) {
            mRingBuf.notifyAll();
        }
    }

    private final RingBuffer mRingBuf;
    private byte[] chunk;

    @Override
    public final void setRange(long startUs, long windowUs) {
        synchronized (mRingBuf) {
            seeking = true;
            inputDone = false;
            this.startUs = startUs;
            this.windowUs = windowUs;
            mRingBuf.notifyAll();
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) {
        if (inputDone && mRingBuf.available() == 0) {
            return -1;
        }

        synchronized (mRingBuf) {
            while (!inputDone && mRingBuf.available() < count && !cancelled) {
                try {
                    mRingBuf.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if ((inputDone && mRingBuf.available() == 0) || cancelled) {
            return -1;
        }

        int bytesRead = mRingBuf.available();
        if (bytesRead >= count) {
            bytesRead = count;
        }
        if (!mRingBuf.read(buffer, offset, bytesRead)) {
            Log.e("AudioDecoderExtend", "mRingBuf.read: false");
        }
        // Wakes writeToRing, which may be waiting for free space.
        synchronized (mRingBuf) {
            mRingBuf.notifyAll();
        }

        return bytesRead;
    }


}
