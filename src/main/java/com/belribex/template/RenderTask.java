package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.belribex.templateandroid.entity.BindLayerData;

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
    final String videoPath;
    final String outputPath;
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
        try {
            float frameRate = renderer.template.getFrameRate();
            VideoEncoder encoder = null;
            if (!previewOnly) {
                encoder = new AvcVideoEncoder(
                                renderer.template.getWidth(),
                                renderer.template.getHeight(),
                                frameRate,
                                new MuxerWrapper(muxAudio ? videoPath : outputPath));
                renderer.encoder = new GlRenderer(encoder.getSurface());
                renderer.encoder.makeCurrent();
            } else {
                renderer.encoder = new GlRenderer(renderer.template.getWidth(), renderer.template.getHeight());
                renderer.encoder.setupOffscreen();
            }

            renderer.glRenderer.onSurfaceCreated(null, null);
            renderer.glRenderer.onSurfaceChanged(null, renderer.template.getWidth(), renderer.template.getHeight());
            renderer.glRenderer.scanFrameLayers(renderer.bitmaps);

            if (!renderer.ignoreBindLayers) {
                renderer.glRenderer.setSpriteMap(renderer.bindLayers);
            }

            renderer.player = new FrameSequencer(frameRate, renderer.mode,
                new FrameCallback(this, encoder));

            if (renderer.isColorBg) {
                renderer.player.addLayer(
                        new LayerCompositor.Layer("bg", renderer.data.bgPath, renderer.glRenderer.background.id));
            } else if (renderer.isImageBg) {
                Map<String, byte[]> assets = renderer.data.assets;
                if (assets != null) {
                    byte[] bgData = assets.get("bg.png");
                    Bitmap bgBmp = BitmapFactory.decodeByteArray(bgData, 0, bgData.length);
                    renderer.glRenderer.background.upload(bgBmp).apply();
                }
            }
            if (renderer.hasGradientLayers) {
                SparseArray<String> stickers = renderer.data.stickerPaths;
                for (int i = 0; i < stickers.size(); i++) {
                    renderer.player.addLayer(new LayerCompositor.Layer(
                            "gs_" + stickers.keyAt(i), stickers.get(i), renderer.glRenderer.stickerTextures[i].id));
                }
            }
            if (renderer.hasOverlay) {
                renderer.player.addLayer(new LayerCompositor.Layer(
                        "ol", renderer.data.overlayPath, renderer.glRenderer.overlayTexture.id));
                renderer.player.addLayer(new LayerCompositor.Layer(
                        "ol_alpha", renderer.data.overlayAlphaPath, renderer.glRenderer.overlayAlphaTexture.id));
            }
            if (!renderer.ignoreBindLayers && renderer.bindLayers.size() > 0) {
                Set<Map.Entry<String, BindLayerData>> entries = renderer.bindLayers.entrySet();
                HashMap<String, LayerTexture> layerTextures = renderer.glRenderer.layerTextures;
                Iterator<Map.Entry<String, BindLayerData>> it = entries.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, BindLayerData> en = it.next();
                    String key = en.getKey();
                    String resPath = en.getValue().getResPath();
                    if (layerTextures.containsKey(key)) {
                        LayerTexture layerTexture = layerTextures.get(key);
                        if (layerTexture != null && layerTexture.texture != null) {
                            GLTexture tex = layerTexture.texture;

                            try {
                                VideoFile video = new VideoFile(resPath);
                                MediaProbe.Info info = video.getInfo();
                                int nRot = info.rotation / 90;
                                int w;
                                int h;
                                // Rotated by 90 or 270 degrees: width and height swap
                                boolean hOffset = (nRot % 2) == 1;
                                w = (hOffset) ? info.height : info.width;
                                h = (hOffset) ? info.width : info.height;
                                tex.width = w;
                                tex.height = h;
                                renderer.player.addLayer(new LayerCompositor.Layer("user_" + key, resPath, tex.id));
                                video.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            renderer.player.start();
            if (!previewOnly && encoder != null) {
                encoder.drain(true);
                encoder.release();
            }
            renderer.encoder.release();

            if (muxAudio) {
                try {
                    renderer.barrier.await();
                    renderer.muxAudioVideo(videoPath, audioPath, outputPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (renderer.listener != null) {
                if (renderer.failed) {
                    renderer.failed = false;
                    renderer.listener.onError(renderer.errorCode, renderer.errorMessage);
                } else {
                    renderer.listener.onProgress(100);
                    renderer.listener.onComplete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (renderer.listener != null && renderer.failed) {
                renderer.failed = false;
                renderer.listener.onError(renderer.errorCode, renderer.errorMessage);
            }
        }
    }
}
