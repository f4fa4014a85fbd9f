/*
 * Tests AudioMixer.mixAudio by building 16-bit little-endian sources from short arrays and
 * decoding the mixed bytes back to shorts. The cases cover three things: resampling a 24 kHz
 * stereo source to 48 kHz mono with a volume, summing sources with clipping while a source with
 * negative size adds nothing, and spreading a mono source over both channels of stereo output.
 */
package com.belribex.media.mixer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioMixerTest {

    /**
     * Writes each sample low byte first, so 1000 (0x03E8) becomes E8 then 03, and sets size to the
     * whole byte length.
     */
    private static AudioMixer.MixSource source(short[] samples, int rate, int channels, float volume) {
        AudioMixer.MixSource s = new AudioMixer.MixSource();
        s.src = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            s.src[2 * i] = (byte) samples[i];
            s.src[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        s.size = s.src.length;
        s.sampleRate = rate;
        s.channelCount = channels;
        s.bitSample = 16;
        s.volume = volume;
        return s;
    }

    private static short sample(byte[] out, int i) {
        // Masks the low byte to undo sign extension before or-ing in the signed high byte, so
        // negative samples keep their sign.
        return (short) ((out[2 * i] & 0xFF) | out[2 * i + 1] << 8);
    }

    @Test
    public void stereoSourceAtHalfRateIsResampledDownmixedAndScaled() {
        // 24 kHz stereo, left 1000 and right 3000: mono 48 kHz gets twice the frames of their
        // average at half volume.
        short[] frames = new short[8];
        for (int i = 0; i < 4; i++) {
            frames[2 * i] = 1000;
            frames[2 * i + 1] = 3000;
        }
        byte[] out = new byte[64];
        int written = AudioMixer.mixAudio(new AudioMixer.MixSource[]{source(frames, 24000, 2, 0.5f)}, out, 48000, 1);

        // Four input frames at half the output rate give eight output frames of two bytes each.
        assertEquals(8 * 2, written);
        for (int i = 0; i < 8; i++) {
            // (1000 + 3000) / 2 = 2000, times volume 0.5 gives 1000. The delta of 1 allows for
            // rounding.
            assertEquals(1000, sample(out, i), 1);
        }
    }

    @Test
    public void sourcesAreSummedWithClippingAndAnEmptySourceIsSilence() {
        AudioMixer.MixSource loud = source(new short[]{30000, -30000, 100}, 48000, 1, 1f);
        AudioMixer.MixSource also = source(new short[]{10000, -10000, 200}, 48000, 1, 1f);
        AudioMixer.MixSource ended = source(new short[]{5000, 5000, 5000}, 48000, 1, 1f);
        ended.size = -1;
        byte[] out = new byte[6];

        int written = AudioMixer.mixAudio(new AudioMixer.MixSource[]{loud, also, ended}, out, 48000, 1);

        assertEquals(6, written);
        // 30000 + 10000 exceeds 32767 and is held at the 16-bit maximum. -30000 - 10000 is held at
        // -32768, and 100 + 200 sums normally.
        assertEquals(32767, sample(out, 0));
        assertEquals(-32768, sample(out, 1));
        assertEquals(300, sample(out, 2), 1);
    }

    @Test
    public void monoSourceFillsBothChannelsOfStereoOutput() {
        byte[] out = new byte[8];
        int written = AudioMixer.mixAudio(new AudioMixer.MixSource[]{source(new short[]{-1200, 800}, 48000, 1, 1f)}, out, 48000, 2);

        assertEquals(8, written);
        assertEquals(-1200, sample(out, 0), 1);
        assertEquals(-1200, sample(out, 1), 1);
        assertEquals(800, sample(out, 2), 1);
        assertEquals(800, sample(out, 3), 1);
    }
}
