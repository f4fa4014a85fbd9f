package com.belribex.template;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MuxerWrapper implements MediaEncoder.EncoderListener {
    private MediaMuxer muxer;
    private String outputPath;
    private int trackIndex;
    private boolean started;

    public MuxerWrapper(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public final String getOutputPath() {
        return this.outputPath;
    }

    @Override
    public final void open() {
        try {
            // Output format 0 is MPEG-4. On failure muxer stays null and later writes throw.
            this.muxer = new MediaMuxer(this.outputPath, 0);
        } catch (IOException e) {
            e.printStackTrace();
            this.muxer = null;
        }

    }

    @Override
    public final void addTrack(MediaFormat format) {
        // Only the first track is added and the muxer starts at once, so this output holds a
        // single track.
        if (!this.started && this.muxer != null) {
            this.trackIndex = this.muxer.addTrack(format);
            this.muxer.start();
            this.started = true;
        }
    }

    @Override
    public final void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (this.started && this.muxer != null) {
            ((Buffer) buffer).position(info.offset);
            ((Buffer) buffer).limit(info.offset + info.size);
            this.muxer.writeSampleData(this.trackIndex, buffer, info);
        } else {
            throw new RuntimeException("muxer hasn't started");
        }
    }

    @Override
    public final void close() {
        if (this.muxer != null) {
            if (this.started) {
                // stop() is called only after a successful start.
                this.muxer.stop();
            }

            this.muxer.release();
            this.muxer = null;
        }

    }
}
