package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
        VideoEncoder encoder = null;
        // Kept here as well as in the renderer, so the failure path below releases what this task
        // made.
        GlRenderer surface = null;
        FrameSequencer player = null;
        try {
            float frameRate = renderer.template.getFrameRate();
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

            renderer.glRenderer.onSurfaceCreated(null, null);
            renderer.glRenderer.onSurfaceChanged(null, renderer.template.getWidth(), renderer.template.getHeight());
            renderer.glRenderer.setBitmaps(renderer.bitmaps);

            if (!renderer.ignoreBindLayers) {
                renderer.glRenderer.registerTextures(renderer.bindLayers);
            }

            player = new FrameSequencer(frameRate, renderer.mode,
                new BcqClosure2x1(this, encoder));
            renderer.player = player;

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
                    if (layerTextures.containsKey(key)) {
                        LayerTexture layerTexture = layerTextures.get(key);
                        if (layerTexture != null && layerTexture.texture != null) {
                            GLTexture tex = layerTexture.texture;

                            try {
                                VideoFile video = new VideoFile(resPath);
                                try {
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
                                player.addTask(new LayerCompositor.Layer("user_" + key, resPath, tex.textureId));
                                } finally {
                                    video.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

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
                renderer.barrier.await();
                if (!renderer.failed) {
                    // Without a sound file (no bound video has sound) the video track alone is
                    // the output.
                    renderer.muxAudioVideo(videoPath, new File(audioPath).isFile() ? audioPath : null, outputPath);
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
                renderer.listener.onError(renderer.errorCode, renderer.errorMessage != null ? renderer.errorMessage : String.valueOf(e));
            }
        }
    }
}
