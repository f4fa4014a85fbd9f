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

/**
 * Exports the workspace by rendering the video track and encoding the audio track in parallel,
 * then merging both into outputPath.
 */
public final class VideoExporter {

    private Context context;
    private WorkSpace workSpace;
    private String outputPath;
    private ExportListener listener;

    public interface ExportListener {

        void onStart();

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
     * Export runs on a new thread; listener callbacks arrive on that thread or on the audio
     * thread, not on the caller's.
     */
    public final void start3() {
        new Thread(this::exportVideo).start();
    }

    boolean failed = false;

    float maxProgress = 100f;
    private int lastProgress = -1;

    final void exportVideo() {
        // State is reset at the start so one instance can export again.
        failed = false;
        lastProgress = -1;
        audioProgress = 0;
        videoProgress = 0;
        notifyStart();
        String path = StorageManager2.getCacheDir(context).getPath() + File.separator + "videoCachePath" + ".mp4";
        String path1 = StorageManager2.getCacheDir(context).getPath() + File.separator + "audioCache" + ".mp4";
        try {
            EncoderCallbacks.EncoderListener audioTrackMuxEncode = new MuxerWrapper(path1);
            Thread audioTrackThread = new Thread(() -> {
                try {
                    exportAudioTrack(audioTrackMuxEncode, progress -> {
                        audioProgress = progress;
                        // Progress is reported from whichever track is behind, so the shown value
                        // tracks the slower one; it is capped at 0.99 until the merge finishes.
                        if (audioProgress < videoProgress) {
                            if (audioProgress >= 0.99) {
                                audioProgress = 0.99;
                            }
                            notifyProgress((float) (audioProgress * maxProgress), (float) maxProgress);
                        }
                    });
                } catch (Exception exception) {
                    failed = true;
                }
                // Set to 1 even on failure, so the video side's comparison stops waiting on audio.
                audioProgress = 1;
            });
            audioTrackThread.start();
            if (!workSpace.isNotChangeVideo()) {
                MuxerWrapper renderMuxEncode = new MuxerWrapper(path);
                renderVideoTrack(renderMuxEncode, progress -> {
                    videoProgress = progress;
                    if (videoProgress < audioProgress) {
                        if (videoProgress >= 0.99) {
                            videoProgress = 0.99;
                        }
                        notifyProgress((float) (videoProgress * maxProgress), (float) maxProgress);
                    }
                });
            } else {
                /** 不用套模板，也不用调色，那么不用渲染视轨，直接合成声音即可 */
                path = workSpace.getVideoPath();
            }
            // Marking video done before the join lets the audio callback report progress for the
            // remainder.
            videoProgress = 1;
            // The merge needs both files complete, so it waits for the audio thread first.
            audioTrackThread.join();
            MediaCodecUtils.mergeAudioVideo(context, path, path1, outputPath);
        } catch (Exception e) {
            failed = true;
        }
        // failed can also be set from the audio thread or from the mixer's onError, so any failure
        // in either track reports onFailure.
        if (!failed) {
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
        VideoDecoder fileVideoDecoder = new FileVideoDecoder();
        fileVideoDecoder.setSource(sourceFile);
        VideoEncoder h264Encoder = new AvcVideoEncoder(fileVideoDecoder.getVideoInfo().width, fileVideoDecoder.getVideoInfo().height, workSpace.getFrameRate(), encoderCallback);
        EglRenderer glesCore = new EglRenderer(h264Encoder.getSurface());
        glesCore.prepare();
        StickerRenderer stickerRenderer = new StickerRenderer(context, fileVideoDecoder.getVideoInfo().width, fileVideoDecoder.getVideoInfo().height);
        FilterData filterData = workSpace.getFilterData();
        if (filterData != null) {
            byte[] lutImage = filterData.getLutImage();
            if (lutImage != null) {
                stickerRenderer.setOverlayBitmap(BitmapFactory.decodeByteArray(lutImage, 0, lutImage.length));
                stickerRenderer.setOpacity(filterData.getIntensity());
            }
        }
        stickerRenderer.setStickers(workSpace.getStickerList());
        glesCore.setRenderer(stickerRenderer);
        fileVideoDecoder.setSurface(glesCore.inputSurface);
        fileVideoDecoder.setListener(new VideoDecoder.DecodeCallback() {

            @Override
            public boolean onExtractorReady(MediaExtractor extractor) {
                return false;
            }

            @Override
            public boolean onSeekFrame(long position) {
                return false;
            }

            @Override
            public void onFrame(long presentationTimeUs) {
                glesCore.makeCurrent();
                glesCore.drawFrame(presentationTimeUs);
                h264Encoder.drain(false);
                // The decoder timestamp in microseconds is multiplied by 1000, since EGL
                // presentation time is in nanoseconds.
                glesCore.setPresentationTime(presentationTimeUs * 1000);
                glesCore.swapBuffers();
                // prepare is called again after the swap, readying the surface for the next frame.
                glesCore.prepare();
                double progress = 0;
                try {
                    progress = presentationTimeUs * 1d / fileVideoDecoder.getVideoInfo().duration;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Progress is clamped to 1 because the last frame's timestamp can reach or pass
                // the reported duration.
                if (progress >= 1) {
                    progress = 1;
                }
                if (progressCallback != null) {
                    progressCallback.onProgress(progress);
                }
            }

            @Override
            public void onEnd() {
            }
        });
        // prepare drives the whole decode loop; everything after it runs once decoding is done,
        // starting with flushing the encoder with end of stream.
        fileVideoDecoder.prepare();
        h264Encoder.drain(true);
        h264Encoder.release();
        glesCore.release();
        stickerRenderer.release();
        deleteStickerFiles();
    }

    final void exportAudioTrack(EncoderCallbacks.EncoderListener encoderCallback, ProgressCallback progressCallback) throws Exception {
        // This simplifies to: mix if there is music or the video volume is not 1; otherwise the
        // original audio is copied unchanged.
        boolean needMixMusic = !((workSpace.getEditMusicInfo() != null || workSpace.getVideoVolume() == 1f) && workSpace.getEditMusicInfo() == null);
        if (needMixMusic) {
            mixAudioTracks(encoderCallback, progressCallback);
        } else {
            MediaCodecUtils.exportAudio(workSpace.getVideoPath(), encoderCallback);
        }
    }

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
                failed = true;
            }
        });
        audioMixPipeline
                .addTrack(new AudioClipInfo(workSpace.getVideoPath(), 0, -1, 0, -1, 0, workSpace.getVideoVolume()));
        EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
        // Music at volume zero or below is left out of the mix entirely.
        if (editMusicInfo != null && editMusicInfo.getVolume() > 0) {
            audioMixPipeline.addTrack(new AudioClipInfo(editMusicInfo.getMusicPath(), editMusicInfo.getStartClipTime(),
                                                        editMusicInfo.getClipDuration(), 0,
                                                        -1, 0, editMusicInfo.getVolume()));
        }
        audioMixPipeline.start();
        videoFile.close();
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    final void notifyProgress(float progress, float maxProgress) {
        // Progress is compared in hundredths, so repeated calls with the same rounded value fire
        // no listener event.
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

    private void deleteStickerFiles() {
        if (workSpace == null || workSpace.getStickerList() == null) {
            return;
        }
        for (StickerData stickerData : workSpace.getStickerList()) {
            if (stickerData.isDynamic()) {
                continue;
            }
            // Non-dynamic stickers name a file path in getStickerBytes, and that file is deleted
            // once rendering is done.
            if (!TextUtils.isEmpty(stickerData.getStickerBytes())) {
                FileUtils.deleteFile(new File(stickerData.getStickerBytes()));
            }
        }
    }

    interface ProgressCallback {
        void onProgress(double progress);
    }
}
