package com.belribex.template;

import android.text.TextUtils;
import android.util.SparseArray;

import com.belribex.templateandroid.entity.BindLayerData;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放器回调：按帧计算各素材时间戳、执行挂起任务，并绘制、编码当前帧。
 */
final class BcqClosure2x1 implements FrameSequencer.DecodeCallback {

    /**
     * 各素材Key对应的时间戳(us)
     */
    private Map<String, FrameSequencer.FrameInfo> keyFrames;
    private long lastTimeUs;
    private boolean bindApplied;

    final RenderTask outer;
    final VideoEncoder encoder;

    BcqClosure2x1(RenderTask outer, VideoEncoder encoder) {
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
            lastTimeUs = (long) (outer.renderer.startFrame * 1000L * 1000L / outer.renderer.template.getFrameRate());
        } else {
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
                _usec += _d > 0 ? elapsed % _d : 0;
                putKeyTime("user_" + key, _usec);
            }
        }
        return keyFrames;
    }

    @Override
    public final void onBatchComplete() {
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
                if (outer.renderer.player.getTaskTransformMatrix("user_" + key, matrix)) {
                    stuff.setTextureMatrix(matrix);
                }
            }
        }
        if (outer.previewOnly) {
            outer.renderer.glRenderer.setCurrentFrame(frame);
            outer.renderer.glRenderer.initLayerStates();
            outer.renderer.glRenderer.onDrawFrame(null);
            outer.renderer.encoder.captureFrame();
        } else {
            outer.renderer.glRenderer.setCurrentFrame(frame);
            if (encoder != null) encoder.drain(false);
            outer.renderer.glRenderer.onDrawFrame(null);
            outer.renderer.encoder.setPresentationTime((long) (1000000f / speed * i * 1000.0f));
            outer.renderer.encoder.swapBuffers();
        }
        if (outer.renderer.listener != null)
            outer.renderer.listener.onProgress((int) (frame / outer.renderer.template.getEndFrame() * 99.0f));
    }

    @Override
    public final void onFrameFinished() {
        if (outer.renderer.endCallback != null) outer.renderer.endCallback.run();
    }

    /**
     * 播放器异常回调
     */
    @Override
    public final void onDecodeError(MediaException e) {
        outer.renderer.failed = true;
        outer.renderer.errorCode = e.errorCode;
        outer.renderer.errorMessage = e.getMessage();
    }

    private void putKeyTime(String key, long lastTimeUs) {
        FrameSequencer.FrameInfo keyFrame = keyFrames.get(key);
        if (keyFrame == null) {
            keyFrame = new FrameSequencer.FrameInfo();
            keyFrames.put(key, keyFrame);
        }
        keyFrame.timestampUs = lastTimeUs;
    }
}
