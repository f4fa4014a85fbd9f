/*
 * Wraps a MediaProbe so that a caller can step a video decoder to chosen times, one frame per
 * request. It installs itself as the probe's decode callback and forwards each event to an
 * optional delegate. The decode thread waits in shouldSkipFrame until advanceTo posts a target and
 * again until flush lets the accepted frame through. Meanwhile the caller waits in getDurationUs
 * until onFrameReleased reaches the target. Three lock-and-flag pairs carry these handshakes, and
 * stop sets released and wakes every waiter. Targets are relative to the first sample time.
 */
package com.belribex.template;

import android.media.MediaExtractor;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public final class SyncedVideoSource implements MediaProbe.DecodeCallback, SeekableVideoDecoder {
    private volatile boolean released;
    private MediaProbe source;
    /**
     * Each lock guards the flag below it. advanceTo sets seekReady and an accepted frame consumes
     * it. flush sets frameReady, consumed after the delegate check. A released frame that meets
     * the target sets frameDecoded, and getDurationUs consumes it.
     */
    private final Object seekLock = new Object();
    private volatile boolean seekReady;
    private final Object frameLock = new Object();
    private volatile boolean frameReady;
    private final Object decodeLock = new Object();
    private volatile boolean frameDecoded;
    /**
     * Sample time of the first sync frame at least one frame interval after the latest sync frame
     * read, or -1 if none was found.
     */
    private long seekResult = -1;
    /**
     * Timestamp of the last released frame; -1 before any frame is released.
     */
    private long position = -1;
    /**
     * The caller's target, relative to firstSampleTime; -1 accepts any frame.
     */
    private long targetTime = -1;
    private long firstSampleTime = -1;
    /**
     * Time of the last sample, recorded when the extractor reports -1.
     */
    private long endTime = -1;
    /**
     * Width of the acceptance window in microseconds, later replaced by the observed gap between
     * successive shouldSkipFrame times when that gap is under one second.
     */
    private int tolerance = 40000;
    private DecodeCallback delegate;
    private long previousSampleTime = -1;
    /**
     * Gap between successive input sample times when it is under one second; used as the step for
     * the sync-frame probe.
     */
    private long frameInterval = 40000;
    /**
     * Time of the previous frame checked in shouldSkipFrame. It is reset to -1 after any seek, so
     * the next gap is not measured across the seek.
     */
    private long lastSeekTime = -1;
    /**
     * Set by advanceTo and consumed by the next onInputSample, which performs the seek on the
     * decode thread.
     */
    private volatile boolean needsReseek;

    public SyncedVideoSource(MediaProbe source) {
        this.seekReady = false;
        this.frameReady = false;
        this.frameDecoded = false;
        this.delegate = null;
        this.needsReseek = false;
        this.source = source;
        this.source.setListener(this);
        // Looping is turned on from the start.
        this.setLooping(true);
    }

    @Override
    public final void setSurface(Surface surface) {
        this.source.setSurface(surface);
    }

    @Override
    public final void setListener(DecodeCallback listener) {
        this.delegate = listener;
    }

    @Override
    public final MediaProbe.Info getVideoInfo() throws IOException {
        return this.source.getVideoInfo();
    }

    @Override
    public final void setSource(File file) {
        this.source.setSource(file);
    }

    @Override
    public final void setLooping(boolean enabled) {
        this.source.setLooping(enabled);
    }

    @Override
    public final void prepare() throws Exception {
        this.source.prepare();
    }

    @Override
    public final void seekTo(long timeUs, int flags, boolean hasSurface) throws IllegalStateException {
        this.source.seekTo(timeUs, flags, hasSurface);
    }

    @Override
    public final boolean onInputSample(MediaExtractor extractor) {
        long t;
        // The loop runs again after a reseek, so the sample time at the new position is read and
        // recorded.
        while(true) {
            t = extractor.getSampleTime();
            if (t >= 0L && this.firstSampleTime == -1L) {
                this.firstSampleTime = t;
            }

            // getSampleTime gives -1 once the extractor has no more samples, so the previous
            // sample time marks the last frame.
            if (t == -1L) {
                this.endTime = this.previousSampleTime;
            }

            // Samples at 0 and 33333 give an interval of 33333. Backward steps, and gaps of a
            // second or more, leave the interval unchanged.
            if (this.previousSampleTime >= 0L && t > this.previousSampleTime) {
                int compare = (int)(t - this.previousSampleTime);
                if (compare < 1000000) {
                    this.frameInterval = (long)compare;
                }
            }

            this.previousSampleTime = t;
            if (!this.needsReseek) {
                break;
            }

            this.needsReseek = false;
            this.lastSeekTime = -1L;
            // Adding firstSampleTime turns the relative target into a sample time.
            this.seekTo(this.targetTime + this.firstSampleTime, 0, true);
        }

        // On a sync frame, remember where the next sync frame starts
        if (extractor.getSampleFlags() == 1) {
            // Stepping at least 1 microsecond past t keeps the probe off this same frame. The
            // probe moves the extractor, and the seekToSyncFrame call with t runs before the
            // delegate reads the sample.
            long nextTime = t + Math.max(1L, this.frameInterval);
            extractor.seekTo(nextTime, 1);
            this.seekResult = extractor.getSampleTime();
            // A result before nextTime, including the -1 given at the end of the stream, means no
            // later sync frame was found.
            if (this.seekResult < nextTime) {
                this.seekResult = -1L;
            }

            MediaExtractorHelper.seekToSyncFrame(extractor, t, this.frameInterval);
        }

        boolean result = false;
        if (this.delegate != null) {
            result = this.delegate.onInputSample(extractor);
            // If the delegate moved the extractor, the next frame gap is not measured against
            // lastSeekTime.
            if (t != extractor.getSampleTime()) {
                this.lastSeekTime = -1L;
            }
        }

        return result;
    }

    /**
     * Called on the decode thread for each frame; returns true to drop it. It waits for a target
     * and accepts a frame near it, clearing seekReady so the next frame waits for the next
     * advanceTo. The delegate may still drop the frame. Otherwise it waits for flush and checks
     * again, since advanceTo may have changed targetTime in the meantime.
     */
    @Override
    public final boolean shouldSkipFrame(long timeUs) {
        if (this.lastSeekTime >= 0L && timeUs > this.lastSeekTime) {
            int compare = (int)(timeUs - this.lastSeekTime);
            if (compare < 1000000) {
                this.tolerance = compare;
            }
        }

        this.lastSeekTime = timeUs;
        boolean result = false;
        synchronized(this.seekLock) {
            // An interrupt is printed and the wait resumes; only seekReady or released ends it.
            while(!this.seekReady && !this.released) {
                try {
                    this.seekLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            result = !this.isWithinTolerance(timeUs, this.targetTime);
            if (!result) {
                this.seekReady = false;
            }
        }

        if (this.delegate != null && !result) {
            result = this.delegate.shouldSkipFrame(timeUs);
        }

        if (!result) {
            synchronized(this.frameLock) {
                while(!this.frameReady && !this.released) {
                    try {
                        this.frameLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                this.frameReady = false;
            }

            result = !this.isWithinTolerance(timeUs, this.targetTime);
        }

        return result;
    }

    /**
     * Records the released frame's time and wakes getDurationUs if that time meets the target.
     */
    @Override
    public final void onFrameReleased(long timeUs) {
        this.position = timeUs;
        this.markFrameDecoded(this.position, this.targetTime);
        if (this.delegate != null) {
            this.delegate.onFrameReleased(timeUs);
        }

    }

    @Override
    public final void onEndOfStream() {
        this.lastSeekTime = -1L;
        if (this.delegate != null) {
            this.delegate.onEndOfStream();
        }

    }

    @Override
    public final long getCurrentUs() {
        return this.position;
    }

    /**
     * Returns false after stop, or when the frame already shown meets the new target; in that case
     * frameDecoded is set and getDurationUs returns at once. Otherwise it clears frameDecoded so
     * getDurationUs waits for a matching frame, flags a reseek if one is needed and releases the
     * decode thread.
     */
    @Override
    public final boolean advanceTo(long timeUs) {
        if (this.released) {
            return false;
        } else {
            synchronized(this.seekLock) {
                this.targetTime = timeUs;
                if (this.targetTime != -1L && this.position != -1L && this.markFrameDecoded(this.position, this.targetTime)) {
                    return false;
                }

                synchronized(this.decodeLock) {
                    this.frameDecoded = false;
                    this.decodeLock.notifyAll();
                }

                // A reseek is needed when the target lies behind the current position or past the next sync frame
                if (this.targetTime >= 0L) {
                    // Take a first sample at 0, a position of 2000000 and the next sync frame at
                    // 4000000. A target of 1000000 or 5000000 reseeks, while 3000000 decodes
                    // forward. Before any sample has been read, every nonzero target reseeks.
                    if (this.firstSampleTime >= 0L && (this.firstSampleTime + this.targetTime < this.position || this.seekResult != -1L && this.firstSampleTime + this.targetTime >= this.seekResult)) {
                        this.needsReseek = true;
                    } else if (this.firstSampleTime == -1L && this.targetTime != 0L) {
                        this.needsReseek = true;
                    }
                }

                this.seekReady = true;
                this.seekLock.notifyAll();
                return true;
            }
        }
    }

    /**
     * Lets a frame that passed the target check continue in shouldSkipFrame; does nothing after
     * stop.
     */
    @Override
    public final void flush() {
        if (!this.released) {
            synchronized(this.frameLock) {
                this.frameReady = true;
                this.frameLock.notifyAll();
            }

        }
    }

    /**
     * Blocks until a released frame meets the target and returns that frame's time; after stop it
     * returns the last position without waiting.
     */
    @Override
    public final long getDurationUs() {
        if (this.released) {
            return this.position;
        } else {
            synchronized(this.decodeLock) {
                while(!this.frameDecoded && !this.released) {
                    try {
                        this.decodeLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                this.frameDecoded = false;
            }

            return this.position;
        }
    }

    /**
     * Sets frameDecoded and wakes the waiter only when timeUs meets the target; the result tells
     * advanceTo whether the current frame already meets it.
     */
    private boolean markFrameDecoded(long timeUs, long targetTime) {
        boolean result = false;
        if (this.isWithinTolerance(timeUs, targetTime)) {
            result = true;
            synchronized(this.decodeLock) {
                this.frameDecoded = true;
                this.decodeLock.notifyAll();
            }
        }

        return result;
    }

    // True when currentTime is close enough to the target (relative to the first sample) or is the last frame
    private boolean isWithinTolerance(long currentTime, long targetTime) {
        // Take a first sample at 0, a target of 1000000 and a tolerance of 40000. Frame 990000
        // passes the ±20000 window, frame 1030000 passes the rule for frames less than 40000 after
        // the target, and frame 960000 fails. The last rule accepts the final frame when the
        // target lies at or beyond it.
        if (targetTime == -1L) {
            return true;
        } else {
            boolean result = false;
            if (Math.abs(this.firstSampleTime + targetTime - currentTime) <= (long)(this.tolerance / 2)) {
                result = true;
            }

            if (!result && this.firstSampleTime + targetTime < currentTime && currentTime - (this.firstSampleTime + targetTime) < (long)this.tolerance) {
                result = true;
            }

            if (!result && this.endTime > 0L && currentTime == this.endTime && this.firstSampleTime + targetTime >= currentTime) {
                result = true;
            }

            return result;
        }
    }

    /**
     * Stops the probe, then sets released and wakes all three waits; every wait loop checks
     * released, so each blocked thread returns.
     */
    @Override
    public final void stop() {
        this.source.stop();
        this.released = true;
        synchronized(this.seekLock) {
            this.seekLock.notifyAll();
        }

        synchronized(this.frameLock) {
            this.frameLock.notifyAll();
        }

        synchronized(this.decodeLock) {
            this.decodeLock.notifyAll();
        }

    }
}
