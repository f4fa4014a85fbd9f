/*
 * Exports the sound of a 0.2 s test clip through VideoExporter.exportAudioTrack and checks what
 * its writer receives. setUp registers a PCM decoder and a pass-through encoder for the AAC mime
 * type. It also registers the clip in ShadowPcmExtractor and its 200 ms duration in the metadata
 * shadow. At volume 1 the track must arrive with the clip's own format and samples. At volume 0.5
 * it must arrive as 48 kHz mono, with its first and last samples near half of 4000.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.belribex.templateandroid.entity.WorkSpace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class VideoExporterAudioTest {

    /** What the audio track's writer receives. */
    private static class TrackRecorder implements EncoderCallbacks.EncoderListener {
        MediaFormat format;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean released;

        @Override
        public String getOutputPath() {
            return "unused";
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            this.format = format;
        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Copies exactly info.size bytes from info.offset, so the recorded data holds the
            // payload without the rest of the buffer.
            byte[] bytes = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(bytes);
            data.write(bytes, 0, bytes.length);
        }

        @Override
        public void onConfigured() {
        }

        @Override
        public void onReleased() {
            released = true;
        }

        short sample(int index) {
            byte[] bytes = data.toByteArray();
            // Little-endian signed 16-bit: the low byte is masked to 0..255 and the high byte
            // keeps its sign when shifted; index counts 16-bit samples, not frames.
            return (short) ((bytes[2 * index] & 0xFF) | bytes[2 * index + 1] << 8);
        }
    }

    private String video;

    @Before
    public void setUp() throws Exception {
        AudioMixerPipelineTest.addPcmDecoder("audio/raw");
        // The "AAC" encoder hands the PCM on, so what the mix wrote can be read back.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Copies input to output unchanged, so the bytes handed to the writer are the
                // mixed PCM.
                out.put(in);
            }
        }));
        video = AudioMixerPipelineTest.file("clip.mp4");
        // A constant sample value of 4000 makes the mixed result predictable: 4000 × 0.5 = 2000.
        ShadowPcmExtractor.addFile(video, "audio/raw", 24000, 2, (short) 4000, 200000);
        // The retriever reports 200 ms, the same length as the 200000 µs registered with the
        // extractor.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
    }

    private TrackRecorder exportAudio(float videoVolume) throws Exception {
        WorkSpace workSpace = new WorkSpace();
        workSpace.setVideoPath(video);
        workSpace.setVideoVolume(videoVolume);
        VideoExporter exporter = new VideoExporter(RuntimeEnvironment.getApplication(), workSpace, "unused", null);
        TrackRecorder recorder = new TrackRecorder();
        exporter.exportAudioTrack(recorder, null);
        return recorder;
    }

    @Test
    public void unchangedSoundIsCopiedAsItIs() throws Exception {
        TrackRecorder track = exportAudio(1f);

        assertEquals(24000, track.format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, track.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // 0.2 s of 24 kHz stereo 16-bit.
        assertEquals(19200, track.data.size());
        assertEquals(4000, track.sample(0));
        assertEquals(true, track.released);
    }

    @Test
    public void changedVolumeIsMixedAndEncodedWithItsFormat() throws Exception {
        TrackRecorder track = exportAudio(0.5f);

        // Short sound (0.2 s): the encoder's format still reaches the writer.
        assertNotNull(track.format);
        assertEquals(48000, track.format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, track.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // 0.2 s of 48 kHz mono 16-bit.
        assertEquals(19200, track.data.size());
        // A tolerance of 2 leaves room for rounding when the volume is applied.
        assertEquals(2000, track.sample(0), 2);
        // The last sample, at index 19200 / 2 - 1 = 9599, is checked too, so the halved volume
        // must hold to the end of the 0.2 s.
        assertEquals(2000, track.sample(track.data.size() / 2 - 1), 2);
        assertEquals(true, track.released);
    }
}
