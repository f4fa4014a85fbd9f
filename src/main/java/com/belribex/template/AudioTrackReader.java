/*
 * Reads PCM for one clip on behalf of the mixer. open builds a decoder for the clip's file and
 * fills in unknown lengths from the file and the pipeline's end time. It then sizes the mix buffer
 * for one 50000-microsecond chunk in the file's own format, sets the decode range and starts a
 * thread that prepares the decoder. read then pulls bytes and restarts the range when the clip
 * loops. Preparation errors go to errorListener.
 */
package com.belribex.template;

import com.belribex.media.mixer.AudioMixer;

import java.io.File;
import java.io.IOException;

final class AudioTrackReader extends AudioClipInfo implements Runnable {
    private long chunkSize;
    /**
     * Total length of the pipeline, or -1; used to cap a clip that has no set length.
     */
    private long endTime;
    private AudioSource decoder;
    private Thread thread;
    ErrorListener errorListener;

    AudioMixer.MixSource mixInput;

    public AudioTrackReader(AudioClipInfo dataSource, long endTime) {
        super(dataSource);
        this.mixInput = new AudioMixer.MixSource();
        this.chunkSize = 50000L;
        this.endTime = endTime;
    }

    public final void open() throws IOException {
        // thread is set only at the end of a successful open, so a second call does nothing.
        if (this.thread == null) {
            AudioDataSource dataSource = new AudioDecoder(new File(this.path));
            this.decoder = new AudioDecoderExtend(dataSource);
            AudioConfig dataFormat = this.decoder.getConfig();
            // A source length of -1 means the clip plays to the end of the file.
            if (this.sourceDuration == -1L) {
                this.sourceDuration = dataFormat.durationUs - this.sourceStart;
            }

            // Without looping, the timeline length is clamped to the source length. An unset
            // length (-1 is never above a nonnegative source length) is filled up to endTime:
            // endTime 10000000, start 4000000 and source 8000000 give 6000000.
            if (this.looping == 0) {
                if (this.sourceDuration < this.timelineDuration) {
                    this.timelineDuration = this.sourceDuration;
                } else if (this.timelineDuration == -1L) {
                    if (this.endTime == -1L) {
                        this.timelineDuration = this.sourceDuration;
                    } else {
                        long timelineDuration = this.endTime - this.timelineStart;
                        if (timelineDuration < 0L) {
                            timelineDuration = 0L;
                        }

                        this.timelineDuration = Math.min(timelineDuration, this.sourceDuration);
                    }
                }
            }

            int bitSample;
            switch(dataFormat.encoding) {
                case 3:
                    bitSample = 8;
                    break;
                case 4:
                    bitSample = 32;
                    break;
                default:
                    bitSample = 16;
            }

            // One chunk in the file's own rate, channel count and sample width; the mixer receives
            // the format of each input separately.
            this.mixInput.src = new byte[MediaCodecUtils.bufferSize(this.chunkSize, dataFormat.sampleRate, dataFormat.channels, bitSample)];
            this.mixInput.offset = 0;
            this.mixInput.size = 0;
            this.mixInput.sampleRate = dataFormat.sampleRate;
            this.mixInput.channelCount = dataFormat.channels;
            this.mixInput.bitSample = bitSample;
            this.mixInput.volume = this.volume;
            // The decode range is set before the thread starts preparing the decoder.
            this.configureRange();
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public final void run() {
        try {
            this.decoder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.errorListener != null) {
                this.errorListener.onError(e);
            }
            return;
        }

    }

    public final void close() {
        if (this.decoder != null) {
            this.decoder.stop();
        }

    }

    private void configureRange() {
        this.decoder.setRange(this.sourceStart, this.sourceDuration);
    }

    /**
     * Fills dstData from offset 0 and returns the byte count. At the end of a clip that does not
     * loop, the decoder's -1 is passed through.
     */
    public final int read(byte[] dstData, int length) {
        int read = 0;
        read = this.decoder.read(dstData, read, length);
        // When looping, restart from the clip start and fill the rest of the buffer
        if (read < length && this.looping == 1) {
            this.configureRange();
            // A first read of -1 means nothing was read, so the refill starts at offset 0.
            if (read == -1) {
                read = 0;
            }

            read += this.decoder.read(dstData, read, length - read);
        }

        return read;
    }

    public interface ErrorListener {
        void onError(Exception e);
    }
}
