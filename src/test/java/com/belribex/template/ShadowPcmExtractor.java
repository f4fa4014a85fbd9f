/*
 * Shadows MediaExtractor. addFile builds a prototype per path in the static FILES map, and
 * setDataSource copies that prototype's format, samples and chunk size into the shadow of the
 * extractor in use. index is a chunk cursor moved by seekTo and advance; readSampleData,
 * getSampleTrackIndex and getSampleTime all report from it. Reads return data only after
 * selectTrack, and addFile must run before setDataSource, which otherwise throws IOException.
 */
package com.belribex.template;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Test extractor: a registered path holds one audio track of 16-bit PCM, read as samples of
 * chunkUs with their times, seekable (Robolectric's own extractor has no sample times or seeking).
 */
@Implements(MediaExtractor.class)
public class ShadowPcmExtractor {
    private static final Map<String, ShadowPcmExtractor> FILES = new HashMap<>();
    private static final long CHUNK_US = 10000;

    private MediaFormat format;
    private byte[] pcm;
    private int chunkBytes;
    private int index;
    private boolean selected;

    /** Registers path as a track of constant value with the given format and duration. */
    public static void addFile(String path, String mime, int sampleRate, int channels, short value, long durationUs) {
        ShadowPcmExtractor file = new ShadowPcmExtractor();
        file.format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        file.format.setLong(MediaFormat.KEY_DURATION, durationUs);
        // Frames in the duration: 200000 µs at 24000 Hz gives 4800 frames, so with 2 channels the
        // array is 4800 × 2 × 2 = 19200 bytes.
        int frames = (int) (durationUs * sampleRate / 1000000);
        file.pcm = new byte[frames * channels * 2];
        for (int i = 0; i < file.pcm.length; i += 2) {
            // Each 16-bit sample is stored little-endian, low byte first.
            file.pcm[i] = (byte) value;
            file.pcm[i + 1] = (byte) (value >> 8);
        }
        // Bytes per 10 ms chunk: at 24000 Hz stereo, 240 frames × 2 channels × 2 bytes = 960.
        file.chunkBytes = (int) (CHUNK_US * sampleRate / 1000000) * channels * 2;
        FILES.put(path, file);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        ShadowPcmExtractor file = FILES.get(path);
        if (file == null) {
            throw new IOException("no such test file " + path);
        }
        format = file.format;
        pcm = file.pcm;
        chunkBytes = file.chunkBytes;
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int track) {
        return format;
    }

    @Implementation
    protected void selectTrack(int track) {
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int track) {
        selected = false;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Integer division finds the chunk holding timeUs, and negative times clamp to the first
        // chunk; mode is ignored, so every mode lands on the same chunk.
        index = (int) Math.max(0, timeUs / CHUNK_US);
    }

    @Implementation
    protected boolean advance() {
        index++;
        // True while the new cursor still points inside the data, matching the end-of-stream
        // checks below.
        return index * chunkBytes < pcm.length;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int start = index * chunkBytes;
        if (!selected || start >= pcm.length) {
            return -1;
        }
        int size = Math.min(chunkBytes, pcm.length - start);
        buffer.position(offset);
        buffer.put(pcm, start, size);
        // put moves the position past the copied bytes, so it is reset to offset for the caller to
        // read from there.
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return index * chunkBytes < pcm.length ? 0 : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return index * chunkBytes < pcm.length ? index * CHUNK_US : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected void release() {
    }
}
