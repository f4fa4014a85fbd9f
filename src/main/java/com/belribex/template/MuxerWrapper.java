/*
 * Writes one encoded track to an MPEG-4 file as the encoder reports events. onConfigured creates
 * the muxer, and the first onFormatChanged adds the track and starts the muxer. Each
 * onOutputBuffer writes one sample, and onReleased stops and releases the muxer. Output that
 * arrives before the first format change throws.
 */
package com.belribex.template;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MuxerWrapper implements EncoderCallbacks.EncoderListener {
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
    public final void onConfigured() {
        try {
            // A path that cannot be written fails here.
            this.muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            this.muxer = null;
            throw new RuntimeException("cannot write " + this.outputPath, e);
        }

    }

    @Override
    public final void onFormatChanged(MediaFormat format) {
        // Only the first format is used, because MediaMuxer cannot take new tracks once started;
        // later format changes are ignored.
        if (!this.started && this.muxer != null) {
            this.trackIndex = this.muxer.addTrack(format);
            this.muxer.start();
            this.started = true;
        }
    }

    @Override
    public final void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (this.started && this.muxer != null) {
            ((Buffer) buffer).position(info.offset);
            ((Buffer) buffer).limit(info.offset + info.size);
            this.muxer.writeSampleData(this.trackIndex, buffer, info);
        } else {
            throw new RuntimeException("muxer hasn't started");
        }
    }

    @Override
    public final void onReleased() {
        if (this.muxer != null) {
            try {
                // stop is only valid after start. release runs even if stop throws, and the field
                // is cleared, so a second call does nothing.
                if (this.started) {
                    this.muxer.stop();
                }
            } finally {
                this.muxer.release();
                this.muxer = null;
            }
        }

    }
}
