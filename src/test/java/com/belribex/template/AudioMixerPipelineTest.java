/*
 * Runs AudioMixerPipeline over PCM files registered with ShadowPcmExtractor and decoded by a
 * pass-through codec registered with ShadowMediaCodec. An OutputSink records the format,
 * timestamps, chunk sizes and the first and last sample of each chunk. The tests check how clips
 * are placed on the output timeline and that gaps become silence. They also check that an
 * open-ended clip continuing a clip of the same file reads to the end.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioMixerPipelineTest {

    /** Decodes "audio/raw" by handing the PCM on. */
    static void addPcmDecoder(String mime) {
        // Both buffers are 64 KiB, and process copies its input unchanged, so the decoder outputs
        // exactly the PCM the extractor supplied.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        }));
    }

    static String file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file only has to exist on disk; its samples are registered with ShadowPcmExtractor
        // under this same path.
        file.createNewFile();
        return file.getPath();
    }

    private static short sampleAt(ByteBuffer buffer, int byteOffset) {
        return (short) ((buffer.get(byteOffset) & 0xFF) | buffer.get(byteOffset + 1) << 8);
    }

    private String first;
    private String second;

    @Before
    public void setUp() throws IOException {
        // Registered before any pipeline is built so that a lookup of an audio/raw decoder finds
        // it.
        addPcmDecoder("audio/raw");
        first = file("first.pcm");
        second = file("second.pcm");
        ShadowPcmExtractor.addFile(first, "audio/raw", 48000, 1, (short) 1000, 400000);
        ShadowPcmExtractor.addFile(second, "audio/raw", 24000, 2, (short) 4000, 200000);
    }

    @Test
    public void clipsAreMixedInSegmentsWithSilenceBetweenAndRunningTimestamps() {
        final List<Long> times = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();
        final List<short[]> firstLastSamples = new ArrayList<>();
        final int[] format = new int[2];
        final boolean[] complete = {false};
        // 250 ms out: the first file's 100..200 ms on 0..100 ms, silence, then the second file
        // (stereo 24 kHz) at half volume on 150..250 ms.
        AudioMixerPipeline pipeline = new AudioMixerPipeline(250000, new AudioMixerPipeline.OutputSink() {
            @Override
            public void onComplete() {
                complete[0] = true;
            }

            @Override
            public void onFormat(int sampleRate, int channelCount) {
                format[0] = sampleRate;
                format[1] = channelCount;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onData(ByteBuffer buffer, int offset, int size, long timeUs) {
                times.add(timeUs);
                sizes.add(size);
                firstLastSamples.add(new short[]{sampleAt(buffer, offset), sampleAt(buffer, offset + size - 2)});
            }
        });
        pipeline.addTrack(new AudioClipInfo(first, 100000, 100000, 0, 100000, 0, 1f));
        pipeline.addTrack(new AudioClipInfo(second, 0, -1, 150000, 100000, 0, 0.5f));

        pipeline.start();

        // start runs the whole mix before returning, since every check below reads the sink's
        // results right after it.
        assertTrue(complete[0]);
        // Output is 48 kHz mono, so the 24 kHz stereo clip has to be resampled and downmixed to
        // fit it.
        assertEquals(48000, format[0]);
        assertEquals(1, format[1]);
        // Chunks are 50 ms apart, and the silent gap still yields a chunk at 100 ms, so timestamps
        // run without a jump up to the chunk covering 200 to 250 ms.
        assertEquals(List.of(0L, 50000L, 100000L, 150000L, 200000L), times);
        // 50 ms of 48 kHz mono 16-bit each.
        assertEquals(List.of(4800, 4800, 4800, 4800, 4800), sizes);
        // The first file gives 1000, silence fills 100 to 150 ms, and the second file's equal
        // stereo pair downmixes to 4000, which at volume 0.5 gives 2000. The delta of 2 allows for
        // rounding.
        int[] expected = {1000, 1000, 0, 2000, 2000};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("chunk " + i + " start", expected[i], firstLastSamples.get(i)[0], 2);
            assertEquals("chunk " + i + " end", expected[i], firstLastSamples.get(i)[1], 2);
        }
    }

    @Test
    public void anOpenEndedClipThatContinuesAClipOfTheSameFilePlaysToTheEnd() {
        final List<Short> chunkStarts = new ArrayList<>();
        AudioMixerPipeline pipeline = new AudioMixerPipeline(400000, new AudioMixerPipeline.OutputSink() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onFormat(int sampleRate, int channelCount) {
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onData(ByteBuffer buffer, int offset, int size, long timeUs) {
                chunkStarts.add(sampleAt(buffer, offset));
            }
        });
        pipeline.addTrack(new AudioClipInfo(first, 0, 100000, 0, 100000, 0, 1f));
        pipeline.addTrack(new AudioClipInfo(first, 100000, -1, 100000, -1, 0, 1f));

        pipeline.start();

        // eight 50 ms chunks, the first file heard in each
        assertEquals(8, chunkStarts.size());
        // 400 ms at 50 ms per chunk gives 8 chunks. Each starting at 1000 shows that no silent
        // chunk appears where the second clip takes over at 100 ms.
        for (short sample : chunkStarts) {
            assertEquals(1000, sample, 2);
        }
    }
}
