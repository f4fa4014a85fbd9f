/*
 * Exports a WorkSpace to an mp4 at outputPath. A second thread produces the audio track, either
 * copied from the source video or mixed with the chosen music. Meanwhile the calling thread
 * re-renders the video frames through an EGL surface with stickers and an optional LUT overlay,
 * unless the workspace keeps the video unchanged. Both tracks go to fixed cache files that are
 * then muxed into the output. The threads share the failed flag and the two progress fields, and
 * reported progress follows whichever track is behind.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.text.TextUtils;

import com.belribex.entity.FilterData;
import com.belribex.templateandroid.entity.EditMusicInfo;
import com.belribex.templateandroid.entity.StickerData;
import com.belribex.templateandroid.entity.WorkSpace;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoExporter {

    private Context context;
    private WorkSpace workSpace;
    private String outputPath;
    /**
     * May be null; every notify method checks it.
     */
    private ExportListener listener;

    public interface ExportListener {

        void onStart();

        /**
         * p and total arrive as multiples of 0.01, with total equal to maxProgress.
         */
        void onProgress(float p, float total);

        void onSuccess();

        void onFailure();
    }

    public VideoExporter(Context context, WorkSpace workSpace, String outputPath, ExportListener listener) {
        this.context = context;
        this.workSpace = workSpace;
        this.listener = listener;
        this.outputPath = outputPath;
    }

    /**
     * Set by either thread or by the mixer's error callback, and read only after the audio thread
     * has been joined.
     */
    boolean failed = false;

    /**
     * Scale for reported progress: a fraction of 0.5 is reported as 50 of 100.
     */
    float maxProgress = 100f;
    /**
     * The last value sent to the listener, in hundredths; starting at -1 lets the first report
     * through.
     */
    private int lastProgress = -1;

    /**
     * Runs the export on the calling thread until the output is written or has failed; listener
     * callbacks arrive on this thread or on the audio thread.
     */
    public final void exportVideo() {
        // Reset so the same exporter can run again.
        failed = false;
        lastProgress = -1;
        audioProgress = 0;
        videoProgress = 0;
        notifyStart();
        String path = StorageManager2.getCacheDir(context).getPath() + File.separator + "videoCachePath" + ".mp4";
        String path1 = StorageManager2.getCacheDir(context).getPath() + File.separator + "audioCache" + ".mp4";
        // Deleted first so the isFile check before muxing sees only an audio file written by this
        // run.
        new File(path1).delete();
        Thread audioTrackThread = null;
        try {
            EncoderCallbacks.EncoderListener audioTrackMuxEncode = new MuxerWrapper(path1);
            audioTrackThread = new Thread(() -> {
                try {
                    exportAudioTrack(audioTrackMuxEncode, progress -> {
                        audioProgress = progress;
                        // Audio reports only while it is behind video, and it is held at 0.99 so
                        // the full 100 is reported only on success.
                        if (audioProgress < videoProgress) {
                            if (audioProgress >= 0.99) {
                                audioProgress = 0.99;
                            }
                            notifyProgress((float) (audioProgress * maxProgress), maxProgress);
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                    failed = true;
                }
                // Set to 1 whatever the outcome, so video, now the track behind, carries on
                // reporting.
                audioProgress = 1;
            });
            audioTrackThread.start();
            // With the video unchanged, the source file itself is the video input to the mux.
            if (!workSpace.isNotChangeVideo()) {
                MuxerWrapper renderMuxEncode = new MuxerWrapper(path);
                renderVideoTrack(renderMuxEncode, progress -> {
                    videoProgress = progress;
                    if (videoProgress < audioProgress) {
                        if (videoProgress >= 0.99) {
                            videoProgress = 0.99;
                        }
                        notifyProgress((float) (videoProgress * maxProgress), maxProgress);
                    }
                });
            } else {
                /** 不用套模板，也不用调色，那么不用渲染视轨，直接合成声音即可 */
                path = workSpace.getVideoPath();
            }
            // Marks video as done, so the audio thread, if still running, carries on reporting.
            videoProgress = 1;
            // The audio file must be complete, and failed final, before muxing.
            audioTrackThread.join();
            if (!failed) {
                // A video without sound leaves no audio file: the video track is then the output.
                MediaCodecUtils.muxAudioVideo(context, path, new File(path1).isFile() ? path1 : null, outputPath);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            failed = true;
            // Joining here makes sure the audio thread has stopped before sticker files are
            // deleted and the listener is told.
            if (audioTrackThread != null) {
                try {
                    audioTrackThread.join();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The stickers' image files were written for this export only, whatever its outcome.
        deleteStickerFiles();
        if (!failed) {
            // The full 100 of 100 is sent only here.
            notifyProgress(maxProgress, maxProgress);
            notifySuccess();
        } else {
            notifyFailure();
        }
    }

    double audioProgress;
    double videoProgress;

    private void renderVideoTrack(EncoderCallbacks.EncoderListener encoderCallback, ProgressCallback progressCallback) throws Exception {
        File sourceFile = new File(workSpace.getVideoPath());
        MediaProbe fileVideoDecoder = new FileVideoDecoder();
        fileVideoDecoder.setSource(sourceFile);
        // The decoder turns frames of a rotated video upright, so the output takes the upright
        // size.
        MediaProbe.Info info = fileVideoDecoder.getVideoInfo();
        // A rotation of 90 or 270 swaps width and height. A 1920x1080 source at 90 gives 90 / 90 %
        // 2 = 1 and a 1080x1920 output; 180 gives 2 % 2 = 0 and keeps the size.
        boolean quarterTurn = info.rotation / 90 % 2 == 1;
        int width = quarterTurn ? info.height : info.width;
        int height = quarterTurn ? info.width : info.height;
        VideoEncoder h264Encoder = new AvcVideoEncoder(width, height, workSpace.getFrameRate(), encoderCallback);
        EglInputSurface glesCore = new EglInputSurface(h264Encoder.getSurface());
        // The EGL context is made current before the renderer is built and its overlay bitmap is
        // set.
        glesCore.makeCurrent();
        StickerRenderer stickerRenderer = new StickerRenderer(context, width, height);
        FilterData filterData = workSpace.getFilterData();
        if (filterData != null) {
            byte[] lutImage = filterData.getLutImage();
            if (lutImage != null) {
                // The LUT image bytes become a bitmap drawn over every frame at the filter's
                // intensity.
                stickerRenderer.setOverlayBitmap(BitmapFactory.decodeByteArray(lutImage, 0, lutImage.length));
                stickerRenderer.setOpacity(filterData.getIntensity());
            }
        }
        stickerRenderer.setStickers(workSpace.getStickerList());
        glesCore.setRenderer(stickerRenderer);
        fileVideoDecoder.setSurface(glesCore.inputSurface);
        fileVideoDecoder.setListener(new MediaProbe.DecodeCallback() {

            @Override
            public boolean onInputSample(MediaExtractor extractor) {
                return false;
            }

            @Override
            public boolean shouldSkipFrame(long position) {
                // No frame is skipped, so every decoded frame is rendered and encoded.
                return false;
            }

            @Override
            public void onFrameReleased(long presentationTimeUs) {
                // The released frame reaches the SurfaceTexture asynchronously: wait for it before
                // latching it.
                glesCore.awaitFrame();
                glesCore.makeCurrent();
                glesCore.drawFrame(presentationTimeUs);
                // Draining without end of stream pulls out the encoded output so far before the
                // next frame is submitted.
                h264Encoder.drain(false);
                // EGL presentation times are in nanoseconds; the decoder's times are in
                // microseconds.
                glesCore.setPresentationTime(presentationTimeUs * 1000);
                glesCore.swapBuffers();
                double progress = 0;
                try {
                    // A frame at half the video's duration reports 0.5; if reading the duration
                    // throws, the frame reports 0.
                    progress = presentationTimeUs * 1d / fileVideoDecoder.getVideoInfo().duration;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (progress >= 1) {
                    progress = 1;
                }
                if (progressCallback != null) {
                    progressCallback.onProgress(progress);
                }
            }

            @Override
            public void onEndOfStream() {
            }
        });
        // prepare drives the whole decode loop; once decoding is done the encoder is flushed with
        // end of stream, and the releases run whatever the outcome.
        try {
            fileVideoDecoder.prepare();
            h264Encoder.drain(true);
        } finally {
            try {
                h264Encoder.release();
            } finally {
                stickerRenderer.release();
                glesCore.release();
            }
        }
    }

    /**
     * The condition reduces to "music chosen or video volume other than 1". With no music and
     * volume 1, the source audio track is copied unchanged; any music, or a volume such as 0.5,
     * goes through the mixer.
     */
    final void exportAudioTrack(EncoderCallbacks.EncoderListener encoderCallback, ProgressCallback progressCallback) throws Exception {
        boolean needMixMusic = !((workSpace.getEditMusicInfo() != null || workSpace.getVideoVolume() == 1f) && workSpace.getEditMusicInfo() == null);
        if (needMixMusic) {
            mixAudioTracks(encoderCallback, progressCallback);
        } else {
            MediaCodecUtils.copyAudioTrack(workSpace.getVideoPath(), encoderCallback);
        }
    }

    /**
     * Mixes the video's own audio at the workspace volume with the music clip, when there is one
     * with volume above 0. Progress is the encoded timestamp over the video's duration, capped at
     * 1.
     */
    private void mixAudioTracks(EncoderCallbacks.EncoderListener encoderCallback, ProgressCallback progressCallback) throws Exception {
        VideoFile videoFile = new VideoFile(workSpace.getVideoPath());
        long duration = videoFile.getInfo().duration;
        AudioMixerPipeline audioMixPipeline = new AudioMixerPipeline(duration, new AudioEncoderAdapter(encoderCallback) {
            @Override
            public void onData(ByteBuffer data, int id, int size, long presentationTimeUs) {
                super.onData(data, id, size, presentationTimeUs);
                double progress = presentationTimeUs * 1d / duration;
                if (progress >= 1) {
                    progress = 1;
                }
                if (progressCallback != null) {
                    progressCallback.onProgress(progress);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                // Mixer errors are not thrown here; they mark the export failed, and exportVideo
                // checks that after the join.
                failed = true;
            }
        });
        audioMixPipeline
                .addTrack(new AudioClipInfo(workSpace.getVideoPath(), 0, -1, 0, -1, 0, workSpace.getVideoVolume()));
        EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
        if (editMusicInfo != null && editMusicInfo.getVolume() > 0) {
            audioMixPipeline.addTrack(new AudioClipInfo(editMusicInfo.getMusicPath(), editMusicInfo.getStartClipTime(),
                                                        editMusicInfo.getClipDuration(), 0,
                                                        -1, 0, editMusicInfo.getVolume()));
        }
        try {
            audioMixPipeline.start();
        } finally {
            // The source file is closed whether or not mixing completed.
            videoFile.close();
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    final void notifyProgress(float progress, float maxProgress) {
        // Progress is kept in hundredths and repeats are dropped: 42.347 becomes 4234 and is sent
        // as 42.34 only if the previous report differed.
        int intProgress = (int) (progress * 100);
        int intMaxProgress = (int) (maxProgress * 100);
        if (intProgress != lastProgress) {
            this.lastProgress = intProgress;
            if (listener != null) {
                listener.onProgress(intProgress * 1f / 100, intMaxProgress * 1f / 100);
            }
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void notifyFailure() {
        if (listener != null) {
            listener.onFailure();
        }
    }

    /**
     * A non-dynamic sticker carries a file path in getStickerBytes, and that file is deleted;
     * dynamic stickers are left alone.
     */
    private void deleteStickerFiles() {
        if (workSpace == null || workSpace.getStickerList() == null) {
            return;
        }
        for (StickerData stickerData : workSpace.getStickerList()) {
            if (stickerData.isDynamic()) {
                continue;
            }
            if (!TextUtils.isEmpty(stickerData.getStickerBytes())) {
                FileUtils.deleteFile(new File(stickerData.getStickerBytes()));
            }
        }
    }

    /**
     * Receives one track's progress as a fraction from 0 to 1.
     */
    interface ProgressCallback {
        void onProgress(double progress);
    }
}
