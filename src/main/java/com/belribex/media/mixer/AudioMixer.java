/*
 * Mixes PCM chunks of several sources into one 16-bit chunk: each source is resampled to the
 * output rate, its channels mapped to the output's, scaled by its volume, and the sum clipped.
 */
package com.belribex.media.mixer;

public final class AudioMixer {

    private AudioMixer() {
    }

    /**
     * Mixes the sources into out (16-bit little-endian PCM at outRate with outChannels) and
     * returns the bytes written: the longest source after resampling, at most out.length. A
     * source with size <= 0 adds silence.
     */
    public static int mixAudio(MixSource[] sources, byte[] out, int outRate, int outChannels) {
        int outFrameBytes = 2 * outChannels;
        int outFrames = 0;
        for (MixSource s : sources) {
            outFrames = Math.max(outFrames, outputFrames(s, outRate));
        }
        outFrames = Math.min(outFrames, out.length / outFrameBytes);
        int[] sum = new int[outFrames * outChannels];
        for (MixSource s : sources) {
            int inFrames = inputFrames(s);
            if (inFrames <= 0) {
                continue;
            }
            int frames = Math.min(outFrames, outputFrames(s, outRate));
            for (int f = 0; f < frames; f++) {
                // Position in the source for this output frame; linear interpolation between
                // its two neighbours.
                double pos = (double) f * s.sampleRate / outRate;
                int i0 = Math.min((int) pos, inFrames - 1);
                int i1 = Math.min(i0 + 1, inFrames - 1);
                float frac = (float) (pos - i0);
                for (int c = 0; c < outChannels; c++) {
                    float v0 = channelValue(s, i0, c, outChannels);
                    float v1 = channelValue(s, i1, c, outChannels);
                    sum[f * outChannels + c] += Math.round((v0 + (v1 - v0) * frac) * s.volume * 32767f);
                }
            }
        }
        for (int i = 0; i < sum.length; i++) {
            int v = Math.max(-32768, Math.min(32767, sum[i]));
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return sum.length * 2;
    }

    private static int inputFrames(MixSource s) {
        if (s.size <= 0 || s.src == null || s.channelCount <= 0) {
            return 0;
        }
        return Math.min(s.size, s.src.length - s.offset) / (s.bitSample / 8 * s.channelCount);
    }

    private static int outputFrames(MixSource s, int outRate) {
        int inFrames = inputFrames(s);
        return inFrames <= 0 ? 0 : (int) ((long) inFrames * outRate / s.sampleRate);
    }

    /** Sample of output channel c taken from source frame i, in -1..1: a mono output averages all source channels. */
    private static float channelValue(MixSource s, int frame, int c, int outChannels) {
        if (outChannels == 1 && s.channelCount > 1) {
            float v = 0;
            for (int k = 0; k < s.channelCount; k++) {
                v += sample(s, frame, k);
            }
            return v / s.channelCount;
        }
        return sample(s, frame, Math.min(c, s.channelCount - 1));
    }

    private static float sample(MixSource s, int frame, int channel) {
        int bytes = s.bitSample / 8;
        int p = s.offset + (frame * s.channelCount + channel) * bytes;
        switch (s.bitSample) {
            case 8:
                return ((s.src[p] & 0xFF) - 128) / 128f;
            case 32:
                return Float.intBitsToFloat((s.src[p] & 0xFF) | (s.src[p + 1] & 0xFF) << 8
                        | (s.src[p + 2] & 0xFF) << 16 | s.src[p + 3] << 24);
            default:
                return (short) ((s.src[p] & 0xFF) | s.src[p + 1] << 8) / 32768f;
        }
    }

    public static final class MixSource {
        public byte[] src;
        public int offset;
        public int size;
        public int sampleRate;
        public int channelCount;
        public int bitSample;
        public float volume;
    }
}
