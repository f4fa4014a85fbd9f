/*
 * Renders a template on its own thread, either into a video file through an encoder's input
 * surface or into an offscreen preview buffer. run builds the GL surface, gives the renderer's
 * bitmaps and bound layers to the GL renderer, registers one decode task per time-driven source
 * with a FrameSequencer, and starts it. FrameEncodeCallback then supplies each source's timestamp,
 * draws each frame and encodes or captures it. Decode errors are stored on the shared
 * TemplateRenderer and reported when the run ends. With muxAudio, the video track is joined with
 * the sound file after the renderer's barrier.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belribex.templateandroid.entity.BindLayerData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class RenderTask
        implements Runnable {
    final TemplateRenderer renderer;
    final boolean previewOnly;
    final boolean muxAudio;
    /**
     * With muxAudio the encoder writes to videoPath and the final file goes to outputPath; without
     * it, the encoder writes straight to outputPath.
     */
    final String videoPath;
    final String outputPath;
    /**
     * Run from onDecodeStart when decoding begins.
     */
    final Runnable completion;
    final String audioPath;

    RenderTask(TemplateRenderer renderer, boolean preview, boolean mux, String vPath, String out, Runnable done, String aPath) {
        this.renderer = renderer;
        this.previewOnly = preview;
        this.muxAudio = mux;
        this.videoPath = vPath;
        this.outputPath = out;
        this.completion = done;
        this.audioPath = aPath;
    }

    @Override
    public final void run() {
        VideoEncoder encoder = null;
        // Kept here as well as in the renderer, so the failure path below releases what this task
        // made.
        GlRenderer surface = null;
        FrameSequencer player = null;
        try {
            float frameRate = renderer.template.getFrameRate();
            // Export draws into the encoder's input surface, while preview draws into an offscreen
            // buffer of template size. Either way renderer.encoder holds the surface that the
            // frame callback later swaps or captures.
            if (!previewOnly) {
                encoder = new AvcVideoEncoder(
                                renderer.template.getWidth(),
                                renderer.template.getHeight(),
                                frameRate,
                                new MuxerWrapper(muxAudio ? videoPath : outputPath));
                surface = new GlRenderer(encoder.getSurface());
                renderer.encoder = surface;
                surface.makeCurrent();
            } else {
                surface = new GlRenderer(renderer.template.getWidth(), renderer.template.getHeight());
                renderer.encoder = surface;
                surface.setupOffscreen();
            }

            // Called by hand only after the context above is made current, since GL calls need a
            // current context; the GL arguments are passed as null.
            renderer.glRenderer.onSurfaceCreated(null, null);
            renderer.glRenderer.onSurfaceChanged(null, renderer.template.getWidth(), renderer.template.getHeight());
            renderer.glRenderer.setBitmaps(renderer.bitmaps);

            if (!renderer.ignoreBindLayers) {
                renderer.glRenderer.registerTextures(renderer.bindLayers);
            }

            player = new FrameSequencer(frameRate, renderer.mode,
                new FrameEncodeCallback(this, encoder));
            renderer.player = player;

            // A color background is decoded from bgPath as a timed source into the source texture.
            // An image background is uploaded once from the bg.png entry and is skipped when that
            // entry is missing.
            if (renderer.isColorBg) {
                player.addTask(
                        new LayerCompositor.Layer("bg", renderer.data.bgPath, renderer.glRenderer.sourceTexture.textureId));
            } else if (renderer.isImageBg) {
                Map<String, byte[]> assets = renderer.data.fontData;
                byte[] bgData = assets != null ? assets.get("bg.png") : null;
                if (bgData != null) {
                    Bitmap bgBmp = BitmapFactory.decodeByteArray(bgData, 0, bgData.length);
                    renderer.glRenderer.sourceTexture.loadBitmap(bgBmp).upload();
                }
            }
            if (renderer.hasGradientLayers) {
                // Keyed by green-screen index, the index the layers' getGreenScreenIndex names.
                SparseArray<String> stickers = renderer.data.gradientKeys;
                for (int i = 0; i < stickers.size(); i++) {
                    int index = stickers.keyAt(i);
                    player.addTask(new LayerCompositor.Layer(
                            "gs_" + index, stickers.valueAt(i), renderer.glRenderer.textures[index].textureId));
                }
            }
            // The overlay needs two sources, color and alpha, decoded into the two mask textures;
            // both get the same timestamp each frame.
            if (renderer.hasOverlay) {
                player.addTask(new LayerCompositor.Layer(
                        "ol", renderer.data.overlayPath, renderer.glRenderer.maskTextureA.textureId));
                player.addTask(new LayerCompositor.Layer(
                        "ol_alpha", renderer.data.overlayAlphaPath, renderer.glRenderer.maskTextureB.textureId));
            }
            if (!renderer.ignoreBindLayers && renderer.bindLayers.size() > 0) {
                Set<Map.Entry<String, BindLayerData>> entries = renderer.bindLayers.entrySet();
                HashMap<String, LayerTexture> layerTextures = renderer.glRenderer.layerTextures;
                Iterator<Map.Entry<String, BindLayerData>> it = entries.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, BindLayerData> en = it.next();
                    String key = en.getKey();
                    String resPath = en.getValue().getResPath();
                    // Only layers that the GL renderer registered a texture for get a decode task.
                    // A video that cannot be opened is skipped with its stack trace, and the
                    // render goes on without it.
                    if (layerTextures.containsKey(key)) {
                        LayerTexture layerTexture = layerTextures.get(key);
                        if (layerTexture != null && layerTexture.texture != null) {
                            GLTexture tex = layerTexture.texture;

                            try {
                                VideoFile video = new VideoFile(resPath);
                                try {
                                    MediaProbe.Info info = video.getInfo();
                                    // For example, a 1920x1080 clip tagged 90 or 270 degrees gives
                                    // nRot 1 or 3, so the texture is sized 1080x1920; 0 or 180
                                    // degrees keeps 1920x1080.
                                    int nRot = info.rotation / 90;
                                    int w;
                                    int h;
                                    // Rotated by 90 or 270 degrees: width and height swap
                                    boolean hOffset = (nRot % 2) == 1;
                                    w = (hOffset) ? info.height : info.width;
                                    h = (hOffset) ? info.width : info.height;
                                    tex.width = w;
                                    tex.height = h;
                                    player.addTask(new LayerCompositor.Layer("user_" + key, resPath, tex.textureId));
                                } finally {
                                    // Closed in finally so that a failed probe still releases the
                                    // file.
                                    video.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Once start returns, the encoder is drained with end of stream so that the last
            // frames reach the muxer, and then released. GL resources go before the surface, and
            // setting the fields to null keeps the catch block from releasing them twice.
            player.start();
            if (!previewOnly && encoder != null) {
                encoder.drain(true);
                encoder.release();
                encoder = null;
            }
            renderer.glRenderer.release();
            surface.release();
            surface = null;

            if (muxAudio) {
                // Waits for the barrier's other parties before muxing; an error recorded in the
                // meantime skips muxing.
                renderer.barrier.await();
                if (!renderer.failed) {
                    // Without a sound file (no bound video has sound) the video track alone is
                    // the output.
                    renderer.muxAudioVideo(videoPath, new File(audioPath).isFile() ? audioPath : null, outputPath);
                }
            }

            if (renderer.listener != null) {
                // A decode error stored by onDecodeError is reported here instead of success, and
                // failed is cleared for the next run.
                if (renderer.failed) {
                    renderer.failed = false;
                    renderer.listener.onError(renderer.errorCode, renderer.errorMessage);
                } else {
                    renderer.listener.onProgress(100);
                    renderer.listener.onComplete();
                }
            }
        } catch (Throwable e) {
            // Any failure (codec, GL, muxer) ends the decoders, lets the sound thread go and
            // reaches the listener, so the progress dialog hears of it.
            e.printStackTrace();
            if (player != null) {
                player.stop(false);
            }
            if (renderer.barrier != null) {
                renderer.barrier.reset();
            }
            // Release errors are only printed, so the listener below is still told of the failure.
            try {
                if (encoder != null) {
                    encoder.release();
                }
                if (surface != null) {
                    surface.release();
                }
            } catch (Throwable releaseError) {
                releaseError.printStackTrace();
            }
            renderer.failed = false;
            if (renderer.listener != null) {
                // The stored error message wins; without one, the throwable's own text is sent.
                renderer.listener.onError(renderer.errorCode, renderer.errorMessage != null ? renderer.errorMessage : String.valueOf(e));
            }
        }
    }

    /**
     * 播放器回调：按帧计算各素材时间戳、执行挂起任务，并绘制、编码当前帧。
     */
    static final class FrameEncodeCallback implements FrameSequencer.DecodeCallback {

        /**
         * 各素材Key对应的时间戳(us)
         */
        private Map<String, FrameSequencer.FrameInfo> keyFrames;
        /**
         * Timestamp of the frame being prepared. Every time-driven source shares it except bound
         * clips, which get their own offset time.
         */
        private long lastTimeUs;
        /**
         * Set on the first rendered frame so that video layer texture matrices are copied only
         * once.
         */
        private boolean bindApplied;

        final RenderTask outer;
        final VideoEncoder encoder;

        FrameEncodeCallback(RenderTask outer, VideoEncoder encoder) {
            this.outer = outer;
            this.encoder = encoder;
            keyFrames = new HashMap<>();
            lastTimeUs = 0;
        }

        @Override
        public final void onDecodeStart() {
            if (outer.completion != null) outer.completion.run();
        }

        @Override
        public final Map<String, FrameSequencer.FrameInfo> fetchFrameInfos(float speed, int i) {
            if (outer.previewOnly) {
                // Preview pins the time to startFrame: startFrame 30 at 30 fps gives 1,000,000 us
                // on every call.
                lastTimeUs = (long) (outer.renderer.startFrame * 1000L * 1000L / outer.renderer.template.getFrameRate());
            } else {
                // Export steps through time by frame index, so speed 25 and i 50 give 2,000,000
                // us. Past the template's end (endFrame divided by frameRate, in seconds) the time
                // drops to 0 and the sequencer is stopped.
                lastTimeUs = (long) (1000000f / speed * i);
                float duration = 1000000f / outer.renderer.template.getFrameRate() * outer.renderer.template.getEndFrame();
                if (lastTimeUs > duration) {
                    lastTimeUs = 0;
                    outer.renderer.player.stop(false);
                }
            }
            if (outer.renderer.isColorBg) putKeyTime("bg", lastTimeUs);
            if (outer.renderer.hasGradientLayers) {
                SparseArray<String> gradientKeys = outer.renderer.data.gradientKeys;
                for (int j = 0; j < gradientKeys.size(); j++) {
                    int gradientKey = gradientKeys.keyAt(j);
                    putKeyTime("gs_" + gradientKey, lastTimeUs);
                }
            }
            if (outer.renderer.hasOverlay) {
                putKeyTime("ol", lastTimeUs);
                putKeyTime("ol_alpha", lastTimeUs);
            }
            if (!outer.renderer.ignoreBindLayers && outer.renderer.bindLayers.size() > 0) {
                for (Map.Entry<String, BindLayerData> map : outer.renderer.bindLayers.entrySet()) {
                    String key = map.getKey();
                    BindLayerData bindLayerData = map.getValue();
                    long startTimeUs = (long) (bindLayerData.getStartFrame() * 1000.0f * 1000.0f / outer.renderer.template.getFrameRate());
                    long endTimeUs = (long) (bindLayerData.getEndFrame() * 1000.0f * 1000.0f / outer.renderer.template.getFrameRate());
                    long _usec = bindLayerData.getClipStartUsec();
                    long _d = bindLayerData.getClipDurationUsec();
                    // The clip loops over the layer's frames and holds its last frame after them.
                    long elapsed = Math.max(0L, Math.min(lastTimeUs, endTimeUs) - startTimeUs);
                    // Layer frames 30 to 90 at 30 fps span 1,000,000 to 3,000,000 us. With clip
                    // start 500,000 and duration 1,500,000, time 2,800,000 gives elapsed
                    // 1,800,000, offset 300,000 and clip time 800,000, while any time after
                    // 3,000,000 stays at 1,000,000. A zero duration keeps the clip at its start.
                    _usec += _d > 0 ? elapsed % _d : 0;
                    putKeyTime("user_" + key, _usec);
                }
            }
            // The same map and FrameInfo objects are returned on every call, updated in place by
            // putKeyTime.
            return keyFrames;
        }

        @Override
        public final void onBatchComplete() {
            // Tasks queued on pendingTasks run here between frame batches, in list order, on the
            // thread that delivers this callback; clearing the list afterwards makes each task run
            // once.
            synchronized (outer.renderer.pendingTasks) {
                if (outer.renderer.pendingTasks == null || outer.renderer.pendingTasks.size() <= 0) return;
                for (Runnable task : outer.renderer.pendingTasks) {
                    if (task != null) task.run();
                }
                outer.renderer.pendingTasks.clear();
            }
        }

        @Override
        public final void onFrameRendered(float speed, int i) {
            float frame = i;
            if (outer.renderer.isColorBg) {
                float bg = outer.renderer.player.getTaskTimestamp("bg");
                float frameTime = 1000000f / outer.renderer.template.getFrameRate();
                // With a color background the frame follows that source's decoded time: 2,000,000
                // us at 25 fps is 40,000 us per frame, which gives frame 50.
                frame = bg / frameTime;
            } else {
                if (outer.previewOnly) frame = outer.renderer.startFrame;
            }
            if (!outer.renderer.ignoreBindLayers && !bindApplied) {
                bindApplied = true;
                for (Map.Entry<String, LayerTexture> map : outer.renderer.glRenderer.layerTextures.entrySet()) {
                    LayerTexture stuff = map.getValue();
                    String key = map.getKey();
                    if (TextUtils.isEmpty(key) || stuff == null || !stuff.source.isVideo) continue;
                    float[] matrix = new float[16];
                    // Only video-backed layers whose decode task supplies a transform matrix get
                    // one.
                    if (outer.renderer.player.getTaskTransformMatrix("user_" + key, matrix)) {
                        stuff.setTextureMatrix(matrix);
                    }
                }
            }
            if (outer.previewOnly) {
                outer.renderer.glRenderer.setCurrentFrame(frame);
                // Preview resets layer states, draws the frame and captures it from the offscreen
                // buffer instead of swapping it out.
                outer.renderer.glRenderer.initLayerStates();
                outer.renderer.glRenderer.onDrawFrame(null);
                outer.renderer.encoder.captureFrame();
            } else {
                outer.renderer.glRenderer.setCurrentFrame(frame);
                // drain(false) collects the output produced so far without ending the stream; only
                // run ends the stream, after playback.
                if (encoder != null) encoder.drain(false);
                outer.renderer.glRenderer.onDrawFrame(null);
                // The presentation time is in nanoseconds: speed 30 and i 3 give 100,000,000 ns, a
                // tenth of a second.
                outer.renderer.encoder.setPresentationTime((long) (1000000f / speed * i * 1000.0f));
                outer.renderer.encoder.swapBuffers();
            }
            if (outer.renderer.listener != null)
                outer.renderer.listener.onProgress((int) (frame / outer.renderer.template.getEndFrame() * 99.0f));
        }

        @Override
        public final void onFrameFinished() {
            // endCallback runs each time the sequencer reports that its frames are finished.
            if (outer.renderer.endCallback != null) outer.renderer.endCallback.run();
        }

        /**
         * 播放器异常回调
         */
        @Override
        public final void onDecodeError(MediaException e) {
            // Only records the error; run reports it after playback and skips muxing while failed
            // is set.
            outer.renderer.failed = true;
            outer.renderer.errorCode = e.errorCode;
            outer.renderer.errorMessage = e.getMessage();
        }

        /**
         * Creates the FrameInfo for a key on first use and afterwards only updates its timestamp.
         */
        private void putKeyTime(String key, long lastTimeUs) {
            FrameSequencer.FrameInfo keyFrame = keyFrames.get(key);
            if (keyFrame == null) {
                keyFrame = new FrameSequencer.FrameInfo();
                keyFrames.put(key, keyFrame);
            }
            keyFrame.timestampUs = lastTimeUs;
        }
    }
}
