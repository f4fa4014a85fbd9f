/*
 * Mixes a set of audio clips into one PCM stream and pushes it to an OutputSink. Clips are added
 * first; a clip that continues another in both source and timeline is merged into that clip's
 * track. start then opens every track and runs a loop on the calling thread. The loop cuts the
 * timeline into segments whose set of active tracks does not change and emits each segment in
 * chunks of at most 50000 microseconds, as silence where no track plays. A track error or stop
 * clears running, which ends the loop before its next chunk, and onComplete is still sent after
 * that.
 */
package com.belribex.template;

import com.belribex.media.mixer.AudioMixer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AudioMixerPipeline {
    private Set<AudioTrackReader> tracks;
    private long totalDuration;
    /**
     * May be null; start and the error path check it before every sink call.
     */
    OutputSink listener;
    /**
     * Cleared by stop; the mix loops test it before each chunk, so it can be cleared from another
     * thread.
     */
    private volatile boolean running = false;
    /**
     * False only while start runs; start's finally block sets it back to true. The error path
     * checks it twice, the second time under a lock, so several track errors in one run report
     * only once.
     */
    volatile boolean idle = true;
    private AudioTrackReader.ErrorListener trackErrorListener = new AudioTrackReader.ErrorListener() {
        @Override
        public final void onError(Exception e) {
            if (!AudioMixerPipeline.this.idle) {
                synchronized (this) {
                    if (!AudioMixerPipeline.this.idle) {
                        AudioMixerPipeline.this.idle = true;
                        AudioMixerPipeline.this.stop();
                        if (AudioMixerPipeline.this.listener != null) {
                            AudioMixerPipeline.this.listener.onError(e);
                        }
                    }

                }
            }
        }
    };
    /**
     * Output format of the mix: onFormat reports these values, and chunk byte sizes are computed
     * from them.
     */
    private int channelCount = 1;
    private int sampleRate = 48000;
    private int bitDepth = 16;


    public AudioMixerPipeline(long totalDuration, OutputSink listener) {
        this.totalDuration = totalDuration;
        this.listener = listener;
        this.tracks = new HashSet<>();
    }

    /**
     * Folds the clip into a matching track or wraps it in a new reader that is capped by
     * totalDuration and wired to the shared error listener.
     */
    public final void addTrack(AudioClipInfo track) {
        if (!this.tryMergeTrack(track)) {
            AudioTrackReader mixTrack = new AudioTrackReader(track, this.totalDuration);
            mixTrack.errorListener = this.trackErrorListener;
            this.tracks.add(mixTrack);
        }

    }

    // Extends an existing track when the new clip directly continues it (or precedes it) in both source and timeline
    private boolean tryMergeTrack(AudioClipInfo track) {
        // Only a track with the same file, the same volume and fully known lengths can take the
        // clip; the first such track that lines up, in the set's iteration order, wins.
        for (AudioTrackReader next : this.tracks) {
            if ((next.path.equals(track.path) && next.volume == track.volume)
                    && next.sourceDuration != -1L && next.timelineDuration != -1L) {
                // Appending needs matching ends in both source and timeline and both clips
                // unstretched, the new one of known length, e.g. 0+2000000 joined by a clip
                // starting at 2000000 in both.
                if (next.sourceStart + next.sourceDuration == track.sourceStart
                        && next.timelineStart + next.timelineDuration == track.timelineStart
                        && next.sourceDuration == next.timelineDuration
                        && track.sourceDuration != -1L
                        && track.sourceDuration == track.timelineDuration) {
                    next.sourceDuration += track.sourceDuration;
                    next.timelineDuration += track.timelineDuration;
                    // The combined track takes the looping flag of the appended clip.
                    next.looping = track.looping;
                    return true;
                }

                // Prepend case. A track at 2000000 in both source and timeline, of length 1000000,
                // and a clip at 0 of length 2000000 become one track at 0 of length 3000000; the
                // track keeps its own looping flag.
                if (track.sourceStart + track.sourceDuration == next.sourceStart
                        && track.timelineStart + track.timelineDuration == next.timelineStart
                        && track.sourceDuration == track.timelineDuration
                        && next.sourceDuration == next.timelineDuration) {
                    next.sourceStart = track.sourceStart;
                    next.timelineStart = track.timelineStart;
                    next.sourceDuration += track.sourceDuration;
                    next.timelineDuration += track.timelineDuration;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Blocks until the whole timeline is emitted or stop is called. Tracks that fail to open are
     * dropped; if none remain, the sink gets nothing, not even onFormat or onComplete. The tracks
     * are closed and idle is restored on exit even if the sink throws.
     */
    public final void start() {
        this.running = true;
        this.idle = false;
        try {
            this.prepareTracks();
            if (!this.tracks.isEmpty()) {
                // startTime walks the timeline one segment at a time. frameTime is the timestamp
                // passed to the sink and grows by each chunk's length in microseconds.
                long startTime = 0L;
                long frameTime = 0L;
                if (this.listener != null) {
                    this.listener.onFormat(this.sampleRate, this.channelCount);
                }

                // Sized for one full 50000-microsecond chunk in the output format, the largest
                // chunk the loop emits. outputBuffer wraps the same array, so mixing into
                // mixBuffer fills the buffer the sink receives.
                byte[] mixBuffer = new byte[MediaCodecUtils.bufferSize(50000L, this.sampleRate, this.channelCount, this.bitDepth)];
                ByteBuffer outputBuffer = ByteBuffer.wrap(mixBuffer);

                while(this.running) {
                    MixSegment segment = this.buildSegment(startTime);
                    if (segment == null) {
                        break;
                    }

                    int mixLength;
                    int i;
                    if (segment.activeTracks.isEmpty()) {
                        // No track is active in this segment: emit silence
                        for(i = 0; i < mixBuffer.length; ++i) {
                            mixBuffer[i] = 0;
                        }

                        // Each pass emits min(remaining, 50000) microseconds. A segment of 120000
                        // goes out as 50000, 50000 and 20000, and the last pass sends only the
                        // bytes that cover 20000.
                        for(long remaining = segment.duration; this.running && remaining > 0L; remaining -= (long)i) {
                            mixLength = mixBuffer.length;
                            i = 50000;
                            if (remaining < 50000L) {
                                i = (int)remaining;
                                mixLength = MediaCodecUtils.bufferSize((long)i, this.sampleRate, this.channelCount, this.bitDepth);
                            }

                            if (this.listener != null) {
                                ((Buffer) outputBuffer).position(0);
                                ((Buffer) outputBuffer).limit(mixLength);
                                this.listener.onData(outputBuffer, 0, mixLength, frameTime);
                                frameTime += (long)i;
                            }
                        }
                    } else {
                        // inputs are built in the same order as activeTracks, so inputs[i] belongs
                        // to activeTracks.get(i).
                        AudioMixer.MixSource[] inputs = new AudioMixer.MixSource[segment.activeTracks.size()];

                        for(i = 0; i < inputs.length; ++i) {
                            inputs[i] = segment.activeTracks.get(i).mixInput;
                        }

                        for(long remaining = segment.duration; this.running && remaining > 0L; remaining -= (long)mixLength) {
                            // Here mixLength is a duration in microseconds, not a byte count.
                            mixLength = 50000;
                            if (remaining < 50000L) {
                                mixLength = (int)remaining;
                            }

                            for(i = 0; i < inputs.length; ++i) {
                                AudioMixer.MixSource input = inputs[i];
                                AudioTrackReader track = segment.activeTracks.get(i);
                                int size = input.src.length;
                                // Short chunks read proportionally fewer bytes; what was not read (all
                                // of it at the clip's end, where read gives -1) is zeroed, so the chunk
                                // keeps its length and stale data is not mixed.
                                if ((long)mixLength != 50000L) {
                                    size = MediaCodecUtils.bufferSize((long)mixLength, input.sampleRate, input.channelCount, input.bitSample);
                                }

                                int read = Math.max(track.read(input.src, size), 0);
                                for (int k = read; k < input.src.length; ++k) {
                                    input.src[k] = 0;
                                }
                                input.size = size;
                            }

                            // The mixer writes all inputs into mixBuffer at the output rate and
                            // channel count; its return value is used as the number of valid bytes
                            // to send.
                            int result = AudioMixer.mixAudio(inputs, mixBuffer, this.sampleRate, this.channelCount);
                            if (this.listener != null) {
                                ((Buffer) outputBuffer).position(0);
                                ((Buffer) outputBuffer).limit(result);
                                this.listener.onData(outputBuffer, 0, result, frameTime);
                                frameTime += (long)mixLength;
                            }
                        }
                    }

                    // The next segment begins where this one ends, at the next point where a track
                    // starts or stops.
                    startTime = segment.startTime + segment.duration;
                }

                if (this.listener != null) {
                    this.listener.onComplete();
                }
            }
        } finally {
            this.releaseTracks();
            this.idle = true;
        }
    }

    /**
     * Opens every track; a track that throws is printed, closed and dropped. Removal waits until
     * the loop is over, because removing from a HashSet while a for-each loop iterates it throws
     * ConcurrentModificationException.
     */
    private void prepareTracks() {
        Set<AudioTrackReader> errors = new HashSet<>();

        for (AudioTrackReader mixTrack : this.tracks) {
            try {
                mixTrack.open();
            } catch (Exception e) {
                e.printStackTrace();
                errors.add(mixTrack);
                mixTrack.close();
            }
        }

        this.tracks.removeAll(errors);
    }

    private void releaseTracks() {
        for (AudioTrackReader mixTrack : this.tracks) {
            mixTrack.close();
        }

    }

    // Builds the next interval in which the set of active tracks does not change
    private MixSegment buildSegment(long elapsed) {
        MixSegment segment = new MixSegment();
        long minIntervalDuration = -1L;

        for (AudioTrackReader next : this.tracks) {
            // Takes each track's distance to its next boundary: its start if that is still ahead,
            // otherwise its end; tracks that are already over are skipped. At elapsed 0, a track
            // on 0..3000000 gives 3000000 and a track starting at 1000000 gives 1000000, so the
            // segment lasts 1000000.
            long startTime = next.timelineStart - elapsed;
            if (startTime <= 0L) {
                startTime += next.timelineDuration;
                if (startTime <= 0L) {
                    continue;
                }
            }

            if (minIntervalDuration == -1L || startTime < minIntervalDuration) {
                minIntervalDuration = startTime;
            }
        }

        segment.startTime = elapsed;
        // minIntervalDuration stays -1 when no boundary lies ahead; with a known total the min is
        // then -1, and the next check falls back to the time left in the total.
        if (this.totalDuration != -1L) {
            segment.duration = Math.min(this.totalDuration - elapsed, minIntervalDuration);
        } else {
            segment.duration = minIntervalDuration;
        }

        // Covers the tail after every track has ended. With a total of 5000000 and all tracks over
        // by 3000000, the segment is 2000000 of silence. At elapsed 5000000, or whenever the total
        // is -1, the result is not positive and null ends the loop.
        if (segment.duration <= 0L) {
            segment.duration = this.totalDuration - elapsed;
        }

        if (segment.duration <= 0L) {
            return null;
        } else {
            for (final AudioTrackReader next : this.tracks) {
                // A track is active if it has started and either has no set length (-1) or ends
                // after elapsed.
                if (next.timelineStart <= elapsed) {
                    if (next.timelineDuration == -1L) {
                        segment.activeTracks.add(next);
                    } else if (next.timelineStart + next.timelineDuration - elapsed > 0L) {
                        segment.activeTracks.add(next);
                    }
                }
            }

            return segment;
        }
    }

    /**
     * Clears the flag that start polls, so a running start returns after its current chunk, sends
     * onComplete and closes the tracks again in its finally block.
     */
    public final void stop() {
        this.running = false;
        this.releaseTracks();
    }

    /**
     * start calls onFormat once before any data, then onData with microsecond timestamps, then
     * onComplete. onError comes from the track error path.
     */
    public interface OutputSink {
        void onComplete();

        void onFormat(int sampleRate, int channelCount);

        void onError(Exception e);

        void onData(ByteBuffer buffer, int offset, int size, long timeUs);
    }

    /**
     * One stretch of the timeline, starting at startTime and lasting duration microseconds, during
     * which activeTracks stays the same.
     */
    static final class MixSegment {
        long startTime;
        long duration;
        List<AudioTrackReader> activeTracks;

        private MixSegment() {
            this.activeTracks = new ArrayList<>();
        }
    }
}
