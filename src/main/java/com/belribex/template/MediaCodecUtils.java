/*
 * Static helpers that pick codecs from MediaCodecList and copy compressed samples between
 * containers without re-encoding. Codec selection scans every codec and filters by encoder flag
 * and MIME type. It treats any name outside the OMX.google. prefix as hardware and prefers those,
 * falling back to the first candidate or null. copyAudioTrack streams one audio track to a
 * listener with timestamps rebased to zero. muxAudioVideo copies the first video and first audio
 * track from files or assets into one MP4 through MediaMuxer: video first, then audio bounded by
 * the video's last timestamp when there is video. The last two methods convert between PCM byte
 * counts and durations.
 */
package com.belribex.template;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaCodecUtils {
    public static final String TAG = "ayw";

    /**
     * Returns the first surface-capable AVC encoder whose name is not OMX.google.; otherwise the
     * first surface-capable one, or null when there are none.
     */
    public static MediaCodecInfo getAvcEncoder() {
        return selectAvcEncoder();
    }

    public static MediaCodecInfo getHardwareDecoder(String mimeType) {
        return findDecoder(mimeType, true);
    }

    private static MediaCodecInfo selectAvcEncoder() {
        List<MediaCodecInfo> list = getEncoders("video/avc");
        for (MediaCodecInfo codecInfo : list) {
            if (isHardwareCodec(codecInfo.getName())) {
                return codecInfo;
            }
        }
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Scans the list from getDecoders. Returns the first codec whose hardware status equals
     * isHardware, else the first listed, else null when no codec handles mimeType.
     */
    public static MediaCodecInfo findDecoder(String mimeType, boolean isHardware) {
        List<MediaCodecInfo> list = getDecoders(mimeType);
        for (MediaCodecInfo codecInfo : list) {
            if (isHardware == isHardwareCodec(codecInfo.getName())) {
                return codecInfo;
            }
        }
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Decided only by name: every name not starting with OMX.google. counts as hardware.
     */
    public static boolean isHardwareCodec(String codecName) {
        return !codecName.startsWith("OMX.google.");
    }

    /**
     * Keeps only encoders that list mimeType and advertise COLOR_FormatSurface among their color
     * formats, so they can take a Surface as input; null capabilities or color formats are
     * skipped.
     */
    private static List<MediaCodecInfo> getEncoders(String mimeType) {
        List<MediaCodecInfo> encoders = new ArrayList();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                boolean isSupported = false;
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                        if (capabilities != null && capabilities.colorFormats != null) {
                            for (int colorFormat : capabilities.colorFormats) {
                                switch (colorFormat) {
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface /*2130708361*/:
                                        isSupported = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Stops at the first matching type that offers surface input, so the
                            // codec is added at most once below.
                            if (isSupported) {
                                break;
                            } else {
                                new StringBuilder().append(codecInfo.getName()).append("[").append(type).append("] not supports: ").append(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                            }
                        }
                    }
                }
                if (isSupported) {
                    new StringBuilder().append(codecInfo.getName()).append("[").append(mimeType).append("] supports: ").append(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    encoders.add(codecInfo);
                }
            }
        }
        return encoders;
    }

    private static List<MediaCodecInfo> getDecoders(String mimeType) {
        List<MediaCodecInfo> decoders = new ArrayList();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Decoders are matched on MIME type alone, with no color-format check; the break keeps
            // a codec listing the type twice from being added twice.
            if (!codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                int length = types.length;
                int j = 0;
                while (j < length) {
                    if (!types[j].equalsIgnoreCase(mimeType)) {
                        j++;
                    } else {
                        decoders.add(codecInfo);
                        break;
                    }
                }
            }
        }
        return decoders;
    }

    /**
     * Passes an audio track's compressed samples to the listener unchanged. The listener gets
     * onConfigured first, then onFormatChanged with the track format, then onOutputBuffer per
     * sample, and onReleased at the end.
     */
    public static void copyAudioTrack(String videoPath, EncoderCallbacks.EncoderListener listener) throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(videoPath);
            listener.onConfigured();
            int videoInputTrack = -1;
            int videomaxInputSize = 0;
            int trackCount = videoExtractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                // The first audio track is copied. Without max-input-size, the read buffer defaults
                // to 131072 bytes.
                if (format.getString("mime").startsWith("audio/")) {
                    videomaxInputSize = format.containsKey("max-input-size") ? format.getInteger("max-input-size") : 131072;
                    format.getLong("durationUs");
                    videoInputTrack = i;
                    listener.onFormatChanged(format);
                    new StringBuilder("reMuxVideoAudio format: ").append(format.toString());
                    break;
                }
            }
            // With no audio track the extractor is released and onReleased is still sent, so the
            // listener sees a full lifecycle with no buffers.
            if (videoInputTrack < 0) {
                videoExtractor.release();
                listener.onReleased();
                File fileOutPut = new File(listener.getOutputPath());
                if (fileOutPut.exists()) {
                    fileOutPut.delete();
                }
                return;
            }
            videoExtractor.selectTrack(videoInputTrack);
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            videoBufferInfo.presentationTimeUs = 0;
            // Seeking to 0 starts reading at the first sync sample.
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            ByteBuffer inputBuffer = ByteBuffer.allocate(videomaxInputSize);
            long theStartTime = -1;
            while (true) {
                int size = videoExtractor.readSampleData(inputBuffer, 0);
                if (size < 0) {
                    break;
                }
                videoExtractor.getSampleTrackIndex();
                long presentationTimeUs = videoExtractor.getSampleTime();
                // The first sample time becomes the origin: samples at 23220, 46440 and 69660 µs are
                // sent as 0, 23220 and 46440.
                if (theStartTime < 0) {
                    theStartTime = presentationTimeUs;
                }
                // Advancing before delivery is harmless because readSampleData already copied the
                // sample. The same buffer and BufferInfo are reused on every pass, so the listener
                // must finish with them before returning.
                videoExtractor.advance();
                videoBufferInfo.offset = 0;
                videoBufferInfo.size = size;
                videoBufferInfo.presentationTimeUs = presentationTimeUs - theStartTime;
                listener.onOutputBuffer(inputBuffer, videoBufferInfo);
            }
            videoExtractor.unselectTrack(videoInputTrack);
            listener.onReleased();
        } finally {
            videoExtractor.release();
        }
    }

    public static void muxAudioVideo(Context context, String videoPath, String audioPath, String outputPath) throws IOException {
        MediaFormat audioFormat = null;
        MediaExtractor audioExtractor = null;
        int audioMaxInputSize;
        try {
            if (TextUtils.isEmpty(audioPath)) {
                throw new IOException("audioPath is empty");
            }
            audioExtractor = new MediaExtractor();
            if (audioPath.startsWith("file://") || audioPath.startsWith("/")) {
                audioExtractor.setDataSource(audioPath);
            } else {
                AssetFileDescriptor sourceAssetFd = context.getAssets().openFd(audioPath);
                try {
                    audioExtractor.setDataSource(sourceAssetFd.getFileDescriptor(), sourceAssetFd.getStartOffset(), sourceAssetFd.getLength());
                } finally {
                    sourceAssetFd.close();
                }
            }
            new StringBuilder("Audio Extractor Track Count ").append(audioExtractor.getTrackCount());
            int audioInputTrack = selectAudioTrack(audioExtractor);
            if (audioInputTrack < 0) {
                throw new IOException("no audio track in " + audioPath);
            }
            audioExtractor.selectTrack(audioInputTrack);
            audioFormat = audioExtractor.getTrackFormat(audioInputTrack);
            new StringBuilder("Audio Format ").append(audioFormat.toString());
            // Without max-input-size, audio reads use 131072-byte buffers and video reads use
            // 524288-byte buffers.
            audioMaxInputSize = audioFormat.containsKey("max-input-size") ? audioFormat.getInteger("max-input-size") : 131072;
        } catch (IOException e) {
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            audioExtractor = null;
            audioMaxInputSize = 0;
        }
        MediaFormat format = null;
        MediaExtractor videoExtractor = null;
        int videomaxInputSize;
        try {
            if (TextUtils.isEmpty(videoPath)) {
                throw new IOException("videoPath is empty");
            }
            videoExtractor = new MediaExtractor();
            if (videoPath.startsWith("file://") || videoPath.startsWith("/")) {
                videoExtractor.setDataSource(videoPath);
            } else {
                AssetFileDescriptor sourceAssetFd = context.getAssets().openFd(videoPath);
                try {
                    videoExtractor.setDataSource(sourceAssetFd.getFileDescriptor(), sourceAssetFd.getStartOffset(), sourceAssetFd.getLength());
                } finally {
                    sourceAssetFd.close();
                }
            }
            new StringBuilder("Video Extractor Track Count ").append(videoExtractor.getTrackCount());
            int videoInputTrack = selectVideoTrack(videoExtractor);
            if (videoInputTrack < 0) {
                throw new IOException("no video track in " + videoPath);
            }
            videoExtractor.selectTrack(videoInputTrack);
            format = videoExtractor.getTrackFormat(videoInputTrack);
            new StringBuilder("Video Format ").append(format.toString());
            videomaxInputSize = format.containsKey("max-input-size") ? format.getInteger("max-input-size") : 524288;
        } catch (IOException e2) {
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            videoExtractor = null;
            videomaxInputSize = 0;
        }

        if (audioExtractor == null && videoExtractor == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
        String outputAbsPath = new File(outputPath).getAbsolutePath();
        // MediaMuxer needs every track added before start, so both formats are registered before
        // any sample is written.
        MediaMuxer mediaMuxer = null;
        try {
            mediaMuxer = new MediaMuxer(outputAbsPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outputVideoTrackIndex = -1;
            int outputAudioTrackIndex = audioFormat != null ? mediaMuxer.addTrack(audioFormat) : -1;
            if (format != null) {
                outputVideoTrackIndex = mediaMuxer.addTrack(format);
            }
            mediaMuxer.start();

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            if (videoExtractor != null) {
                ByteBuffer videoBuffer = ByteBuffer.allocate(videomaxInputSize);
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                boolean videoSampleDone = false;
                while (!videoSampleDone) {
                    videoBufferInfo.offset = 0;
                    // readSampleData returns -1 at end of stream. The size is then reset to 0, while
                    // the previous sample's time stays in videoBufferInfo, and the audio loop uses it
                    // as its bound.
                    videoBufferInfo.size = videoExtractor.readSampleData(videoBuffer, 0);
                    if (videoBufferInfo.size < 0) {
                        videoBufferInfo.size = 0;
                        videoSampleDone = true;
                    } else {
                        videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                        videoBufferInfo.flags = videoExtractor.getSampleFlags();
                        videoBuffer.position(videoBufferInfo.offset);
                        videoBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                        mediaMuxer.writeSampleData(outputVideoTrackIndex, videoBuffer, videoBufferInfo);
                        videoExtractor.advance();
                    }
                }
            }
            if (audioExtractor != null) {
                ByteBuffer inputBuffer = ByteBuffer.allocate(audioMaxInputSize);
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                boolean sampleDone = false;
                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // Audio is written only up to the last video timestamp, when there is video
                while (!sampleDone) {
                    audioBufferInfo.offset = 0;
                    audioBufferInfo.size = audioExtractor.readSampleData(inputBuffer, 0);
                    // The comparison sees the time stored on the previous pass, which is 0 before the
                    // first sample, because presentationTimeUs is updated only afterwards.
                    if (audioBufferInfo.size < 0 || (videoExtractor != null && audioBufferInfo.presentationTimeUs >= videoBufferInfo.presentationTimeUs)) {
                        audioBufferInfo.size = 0;
                        sampleDone = true;
                    } else {
                        audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                        audioBufferInfo.flags = audioExtractor.getSampleFlags();
                        inputBuffer.position(audioBufferInfo.offset);
                        inputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
                        mediaMuxer.writeSampleData(outputAudioTrackIndex, inputBuffer, audioBufferInfo);
                        audioExtractor.advance();
                    }
                }
            }
            mediaMuxer.stop();
        } finally {
            try {
                if (mediaMuxer != null) {
                    mediaMuxer.release();
                }
            } finally {
                if (videoExtractor != null) {
                    videoExtractor.release();
                }
                if (audioExtractor != null) {
                    audioExtractor.release();
                }
            }
        }
    }

    /**
     * Index of the first track whose MIME type starts with video/, or -1 when there is none;
     * selectAudioTrack does the same for audio/.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString("mime");
            if (mime.startsWith("video/")) {
                new StringBuilder("Extractor selected track ").append(i).append(" (").append(mime).append("): ").append(format);
                return i;
            }
        }
        return -1;
    }

    public static int selectAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString("mime");
            if (mime.startsWith("audio/")) {
                new StringBuilder("Extractor selected track ").append(i).append(" (").append(mime).append("): ").append(format);
                return i;
            }
        }
        return -1;
    }

    /**
     * Bytes per second is channelCount * perSampleSizeBits / 8 * sampleRate, and the result is
     * bytesRead over that rate in microseconds, truncated. Example: 4096 bytes of 16-bit stereo at
     * 44100 Hz gives 4096 * 1000000 / 176400, about 23219 µs. A zero rate makes the float division
     * infinite, and the long cast then yields Long.MAX_VALUE.
     */
    public static long estimateDurationUs(int bytesRead, int sampleRate, int channelCount, int perSampleSizeBits) {
        return (long) (((float) (1000000 * ((long) bytesRead))) / (((float) (((channelCount * perSampleSizeBits) / 8) * sampleRate)) * 1.0f));
    }

    /**
     * Converts a duration to a PCM byte count, then rounds down to whole frames (bytes per sample
     * times channels). Example: 1010 µs of 16-bit stereo at 44100 Hz gives 1010 * 176400 / 1000000
     * = 178 bytes, trimmed to 176 so it stays a multiple of 4.
     */
    public static int bufferSize(long timeUs, int sampleRate, int channelCount, int perSampleSizeBits) {
        int size = (int) (timeUs * (sampleRate * perSampleSizeBits / 8 * channelCount) / 1000000L);
        return size - (size % ((perSampleSizeBits / 8) * channelCount));
    }
}
