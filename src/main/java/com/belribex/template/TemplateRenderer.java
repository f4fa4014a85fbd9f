/*
 * Prepares one template for rendering and drives the render and audio threads. The constructor
 * reads the render data, builds a TemplateGlRenderer over the template's layer list and, when
 * loadFrames is set, pre-draws text-layer bitmaps and then placeholder icon bitmaps into the
 * bitmaps map. startRender launches a RenderTask thread and, when encoding, a second thread that
 * mixes the sound of bind layers into a file; the two meet at a two-party CyclicBarrier. Calls
 * that change GL state are queued in pendingTasks under that list's lock rather than applied at
 * once. renderFrame blocks until endCallback runs or the render thread has died.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.FontBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.textSticker.TextBean;
import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateLayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * 模板渲染：准备文字与占位图层位图，启动渲染线程与音频编码线程，逐帧绘制输出。
 */
public final class TemplateRenderer {

    private final String bgKey = "bg";
    private final String overlayKey = "ol";
    private final String overlayAlphaKey = "ol_alpha";
    private final String gradientKeyPrefix = "gs_";
    private final String userKeyPrefix = "user_";
    /**
     * The template bean's font list, or null; prepareTextLayers uses it to turn a text layer's
     * font name into that font's md5.
     */
    private final List<FontBean> fonts;

    private Context context;
    private int width, height;
    /**
     * A value of 1 makes startRender pass encodeSteps as true to RenderTask.
     */
    int mode;
    /**
     * Set by renderFrame; when run it wakes the caller blocked in renderFrame and then clears
     * itself.
     */
    Runnable endCallback;

    /**
     * bgType 0 marks a colour background and bgType 1 an image background; any other value leaves
     * both flags false.
     */
    boolean isColorBg, isImageBg;
    boolean hasOverlay, hasGradientLayers;

    Template template;
    /**
     * True only once createRenderer has returned with a non-null template; startRender refuses to
     * start otherwise.
     */
    private boolean ready;
    RenderData data;
    RenderListener listener;
    public TemplateGlRenderer glRenderer;
    FrameSequencer player;
    GlRenderer encoder;
    /**
     * Cleared by startRender and set by the audio pipeline's onError.
     */
    boolean failed;
    int errorCode;
    String errorMessage;
    private boolean running;
    /**
     * Holds text bitmaps keyed by layer name and placeholder bitmaps keyed by refId, or by layer
     * name when the refId is empty.
     */
    public HashMap<String, Bitmap> bitmaps = new HashMap<>();
    public HashMap<String, BindLayerData> bindLayers = new HashMap<>();
    private List<TemplateLayer> layers = new ArrayList<>();
    /**
     * Every access in this class is synchronized on the list itself.
     */
    final List<Runnable> pendingTasks = new ArrayList<>();
    public HashMap<String, TextInputCallback> layerSprites = new HashMap<>();
    private boolean loadFrames;
    private Thread renderThread, barrierThread;
    /**
     * Created with two parties, so the audio thread and one other party must both await before
     * either goes on.
     */
    CyclicBarrier barrier;

    boolean ignoreBindLayers;
    int startFrame;

    /**
     * A scratch buffer of 16 floats that every fillLayerMatrix call overwrites; its contents are
     * handed to the texture straight after each fill.
     */
    private float[] transformMatrix = new float[16];
    private Matrix matrix = new Matrix();

    private TemplateBean templateBean;
    private Map<String, String> stringOverrides;

    /**
     * Decoded placeholder icons keyed by drawable id, so each icon is decoded at most once per
     * renderer.
     */
    private LongSparseArray<Bitmap> iconCache = new LongSparseArray<>();

    /**
     * @param template        模板结构
     * @param ignoreBindLayer 是否忽略用户设置的bind layer
     */
    public TemplateRenderer(Context context, RenderData renderData, Template template, int mode,
                            RenderListener listener, boolean ignoreBindLayer, boolean loadFrames,
                            TemplateBean templateBean, Map<String, String> stringOverrides,
                            int width, int height) {
        this.context = context;
        this.templateBean = templateBean;
        this.stringOverrides = stringOverrides;
        this.fonts = templateBean != null ? templateBean.getFontList() : null;
        this.ignoreBindLayers = ignoreBindLayer;
        this.loadFrames = loadFrames;
        this.mode = mode;
        this.data = renderData;
        this.listener = listener;
        this.width = width;
        this.height = height;
        // Without render data nothing else is set up: template and glRenderer stay null and ready
        // stays false.
        if (data == null) return;
        try {
            this.template = template;
            // The number of gradient keys becomes the GL renderer's input count in createRenderer.
            this.hasGradientLayers = data.gradientKeys != null && data.gradientKeys.size() > 0;
            this.hasOverlay = !TextUtils.isEmpty(data.overlayPath);
            isColorBg = this.data.bgType == 0;
            isImageBg = !isColorBg && this.data.bgType == 1;
            // If template is null, template.getLayers() throws here, the catch below logs it, and
            // ready stays false.
            createRenderer();
            if (this.template != null) ready = true;
            // Text layers are drawn before placeholders; a missing bean or frame list ends setup
            // after the text step, with ready still true.
            if (loadFrames && ready) {
                // 预绘制文字
                prepareTextLayers();
                // 预绘制占位符
                if (templateBean == null || templateBean.getFrames() == null) return;
                List<String> frames = templateBean.getFrames();
                // Each frame string is parsed as an int; a non-numeric entry throws, and the catch
                // below leaves any placeholders not yet drawn missing.
                scanFrameLayers(frames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createRenderer() {
        layers.addAll(template.getLayers());
        // One GL input per gradient key; with no gradient keys the count is 0.
        int inputCount = !hasGradientLayers ? 0 : data.gradientKeys.size();
        glRenderer = new TemplateGlRenderer(context, inputCount, hasOverlay, isImageBg, isColorBg);
        glRenderer.template = template;
        // The GL renderer receives this same list, not a copy, so both see the same layers.
        glRenderer.layers = layers;
    }

    /**
     * 启动渲染
     * @param callback 结束回调
     * @param encode   是否启动音频编码线程
     */
    public final void startRender(Runnable callback, boolean encode) {
        if (!ready) {
            // Nothing to render: the listener hears of it, so no caller waits for a start.
            if (listener != null) listener.onError(0, "template not ready");
            return;
        }
        // A second start first stops the player and waits for both old threads before new ones
        // replace them.
        if (running) {
            stop(false);
            joinPreviousRender();
        }
        running = true;
        failed = false;
        final boolean encodeSteps = mode == 1;
        // The video track and the mixed sound go to files in the cache; mixed together (or the
        // video alone) they make the output file that onComplete's listener opens.
        final String videoDir = StorageManager2.getCacheDir(context).getAbsolutePath().concat(PathUtils.VIDEO_DIR);
        PathUtils.ensureDir(videoDir);
        final String videoTrackPath = videoDir.concat(File.separator).concat("track_video.mp4");
        final String audioTrackPath = videoDir.concat(File.separator).concat("track_audio.mp4");
        final String outputPath = StorageManager2.getOutputDir(context).getAbsolutePath().concat(PathUtils.OUTPUT_FILE_NAME);
        // The old sound file is removed first, so a failed encode cannot leave an earlier run's
        // sound to be mixed.
        if (encode) {
            new File(audioTrackPath).delete();
            barrier = new CyclicBarrier(2);
            barrierThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Whatever happens to the sound, the render thread waiting at the barrier is
                    // let go: without a sound file it writes the video alone.
                    try {
                        encodeToFile(audioTrackPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new File(audioTrackPath).delete();
                    } finally {
                        try {
                            barrier.await();
                        } catch (InterruptedException | BrokenBarrierException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            barrierThread.start();
        }
        // RenderTask receives every path and the callback; the audio track path lets it find the
        // sound that the barrier thread wrote.
        RenderTask renderTask = new RenderTask(this, encodeSteps, encode, videoTrackPath, outputPath, callback, audioTrackPath);
        renderThread = new Thread(renderTask);
        renderThread.start();
    }

    /**
     * Joins the render thread fully, then polls the audio thread in steps of 100 ms; while a party
     * waits at the barrier it resets it, which makes that await throw BrokenBarrierException so
     * the thread can end. Skipping the current thread avoids joining itself, which would never
     * return.
     */
    private void joinPreviousRender() {
        try {
            if (renderThread != null && renderThread != Thread.currentThread()) renderThread.join();
            while (barrierThread != null && barrierThread.isAlive() && barrierThread != Thread.currentThread()) {
                if (barrier != null && barrier.getNumberWaiting() > 0) barrier.reset();
                barrierThread.join(100);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on the barrier thread; the pipeline reports encoded audio to a MuxerWrapper writing to
     * audioPath.
     */
    final void encodeToFile(String audioPath) throws IOException {
        MuxerWrapper muxer = new MuxerWrapper(audioPath);
        runPipeline(muxer);
    }

    private void runPipeline(EncoderCallbacks.EncoderListener encoderListener) {
        // Frame length in microseconds, truncated by the cast: 25 fps gives 40000, 30 fps gives
        // 33333.33 truncated to 33333.
        float frameTime = (long) (1000000f / template.getFrameRate());
        // For example, endFrame 150 at 25 fps gives 6,000,000 µs of audio.
        long totalDuration = (long) (template.getEndFrame() * frameTime);
        AudioMixerPipeline pipeline = new AudioMixerPipeline(totalDuration, new AudioEncoderAdapter(encoderListener) {
            @Override
            public void onError(Exception e) {
                super.onError(e);
                failed = true;
            }
        });
        if (bindLayers.size() > 0) {
            for (Map.Entry<String, BindLayerData> entry : bindLayers.entrySet()) {
                BindLayerData bindLayerData = entry.getValue();
                // Only bind layers with video sound enabled add a track; with none, the pipeline
                // starts with no tracks over the full duration.
                if (!bindLayerData.isVideoSoundEnable()) continue;
                String path = bindLayerData.getResPath();
                // For example, frames 25 to 75 at 25 fps give a start of 1,000,000 µs and an end
                // of 3,000,001 µs, because 1.0 is added before the cast, so the track length is
                // 2,000,001 µs.
                long muxStartTime = (long) (bindLayerData.getStartFrame() * frameTime);
                long muxEndTime = (long) (bindLayerData.getEndFrame() * frameTime + 1.0f);
                // The clip start and clip length in the source file come from the bind layer; the
                // last two fields give where the clip lands on the timeline.
                pipeline.addTrack(new AudioClipInfo(path, bindLayerData.getClipStartUsec(), bindLayerData.getClipDurationUsec(), muxStartTime, muxEndTime - muxStartTime, 1, 1.0f));
            }
        }
        pipeline.start();
    }

    final void muxAudioVideo(String videoPath, String musicPath, String outputPath) throws IOException {
        MediaCodecUtils.muxAudioVideo(context, videoPath, musicPath, outputPath);
    }

    /**
     * Clears running and passes escape on to the player; with no player only the flag changes.
     */
    public final void stop(boolean escape) {
        running = false;
        // The render thread releases the GL objects in its own context once the player ends.
        if (player != null) player.stop(escape);
    }

    public interface RenderListener {
        void onComplete();
        void onProgress(int percent);
        void onError(int errorCode, String message);
    }

    /**
     * Both steps run in one queued task, with applyBindLayer after setBitmap so the layer's
     * transform is computed against the texture just set.
     */
    public final void replaceBitmap(final String key, final Bitmap bitmap, final BindLayerData layerData) {
        postTask(new Runnable() {
            @Override
            public void run() {
                glRenderer.setBitmap(key, bitmap);
                applyBindLayer(layerData);
            }
        });
    }

    private void postTask(Runnable r) {
        synchronized (pendingTasks) {
            pendingTasks.add(r);
        }
    }

    /**
     * 渲染指定帧，阻塞直到该帧绘制完成
     */
    public final void renderFrame(Bitmap bitmap, int startFrame) {
        // With no player nothing is queued and the call returns at once.
        if (player == null) return;
        // A zero-length array serves only as a monitor; wait[0] records that the frame has ended,
        // so a notify sent before this thread reaches wait is not lost, because the loop checks
        // the flag first.
        final byte lock[] = new byte[0];
        final int[] wait = {0};
        // Stored before signalFrame, so the frame signalled next can read it.
        this.startFrame = startFrame;
        final Bitmap target = bitmap;
        postTask(new Runnable() {
            @Override
            public void run() {
                glRenderer.setPendingBitmap(target);
            }
        });
        endCallback = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    wait[0] = 1;
                    lock.notify();
                    endCallback = null;
                }
            }
        };
        // Signalled only after the bitmap task is queued and endCallback is set, so the frame
        // drawn next sees both.
        player.signalFrame();
        synchronized (lock) {
            try {
                // Gives up when the render thread has ended without drawing the frame.
                while (wait[0] != 1 && renderThread != null && renderThread.isAlive()) {
                    lock.wait(100);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, possibly before the frame is drawn.
                e.printStackTrace();
            }
        }
    }

    /** Applies the layer's pan and zoom on the render thread, before the next frame. */
    public final void updateBindLayer(final BindLayerData data) {
        postTask(new Runnable() {
            @Override
            public void run() {
                applyBindLayer(data);
            }
        });
    }

    /**
     * The texture is looked up by getBindKey; with no texture or no bitmap in it yet, nothing
     * changes. A video with rotation gets a second matrix built with the last flag set to true,
     * and a video without rotation gets its external coordinates cleared to null.
     */
    private void applyBindLayer(BindLayerData data) {
        String key = TemplateUtils.getBindKey(data);
        LayerTexture stuff = glRenderer.layerTextures.get(key);
        if (stuff != null && stuff.bitmapHolder.bitmap != null) {
            TemplateUtils.fillLayerMatrix(matrix, transformMatrix, template, width, height, data, stuff, false);
            stuff.setTexCoords(transformMatrix);
            // 视频有旋转时，另外设置视频变换矩阵
            if (data.getVideoRotation() != 0) {
                TemplateUtils.fillLayerMatrix(matrix, transformMatrix, template, width, height, data, stuff, true);
                stuff.setExternalTexCoords(transformMatrix);
            } else {
                stuff.setExternalTexCoords(null);
            }
        }
    }

    /**
     * Builds a text sticker and its bitmap for every layer whose name contains TEXT_SUFFIX. The
     * layer's bytes are parsed as JSON into a TextBean; any exception while reading skips that
     * layer, while missing bytes pass a null bean to createTextSticker.
     */
    private void prepareTextLayers() {
        for (TemplateLayer layer : layers) {
            String layerName = layer.getName();
            String refId = layer.getRefId();
            if (layerName.contains(TemplateUtils.TEXT_SUFFIX)) {
                TextBean textBean;
                try {
                    byte[] bytes = data.textBytes.get(layerName);
                    textBean = bytes != null ? new Gson().fromJson(new String(bytes), TextBean.class) : null;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                String md5 = null;
                if (textBean != null && textBean.getWord() != null && !TextUtils.isEmpty(textBean.getWord().getFontName()) && fonts != null) {
                    // The first font with a matching name supplies the md5; null entries are
                    // passed over, and with no match md5 stays null.
                    for (FontBean bean : fonts) {
                        if (bean == null) continue;
                        if (textBean.getWord().getFontName().equals(bean.getFontName())) {
                            md5 = bean.getFontMd5();
                            break;
                        }
                    }
                }
                // An override string for this layer name, if any, is passed on as the sticker
                // content.
                String content = stringOverrides != null ? stringOverrides.get(layerName) : null;
                Bitmap bitmap = bitmaps.get(layerName);
                TextInputCallback stuff = layerSprites.get(layerName);
                // A layer that already has both a bitmap and a sticker is left as it is, so
                // running this again redraws nothing.
                if (bitmap != null && stuff != null) continue;
                stuff = TextStickerHelper.createTextSticker(context, textBean, md5, content, layer);
                if (stuff != null) {
                    layerSprites.put(layerName, stuff);
                    bitmap = TextStickerHelper.renderTextBitmap(stuff, stuff.params);
                    if (bitmap != null)
                        bitmaps.put(layerName, bitmap);
                }
            } else {
                TextUtils.isEmpty(refId);
            }
        }
    }

    /**
     * For each layer it keeps the listed frame where layer width times scaleX is largest, then
     * draws one placeholder per layer at that frame. For example, a layer 400 wide at scale 0.5 on
     * frame 10 (200) and 0.8 on frame 20 (320) is drawn at frame 20; with the strict comparison, a
     * tie keeps the earlier frame.
     */
    private void scanFrameLayers(List<String> frames) {
        Map<TemplateLayer, Integer> targetFrames = new HashMap<>();
        Map<TemplateLayer, Float> maxScales = new HashMap<>();
        for (String frm : frames) {
            int frame = Integer.parseInt(frm);
            List<TemplateLayer> visibleLayers = TemplateUtils.getVisibleLayers(template, frame);
            for (TemplateLayer layer : visibleLayers) {
                // Text layers are skipped here because prepareTextLayers draws them.
                if (layer.getName().contains(TemplateUtils.TEXT_SUFFIX)) continue;
                TemplateUtils.resetScale(layer);
                float scaleX = TemplateUtils.getScaleXAtFrame(layer, frame);
                float scale = layer.getWidth() * scaleX;
                // A layer not seen yet counts as 0, so a layer whose scale never rises above 0
                // gets no placeholder.
                float maxScale = maxScales.containsKey(layer) ? maxScales.get(layer) : 0;
                if (scale > maxScale) {
                    maxScales.put(layer, scale);
                    targetFrames.put(layer, frame);
                }
            }
        }
        for (TemplateLayer layer : targetFrames.keySet()) {
            int frame = targetFrames.get(layer);
            String layerName = layer.getName();
            String key = layer.getRefId();
            // Layers sharing a refId share one bitmap entry, and drawLayerBitmap keeps that entry
            // when it is already big enough.
            if (TextUtils.isEmpty(key)) key = layerName;
            drawLayerBitmap(layer, frame, key);
        }
    }

    private void drawLayerBitmap(TemplateLayer layer, int frame, String key) {
        TemplateUtils.resetScale(layer);
        float[] scales = TemplateUtils.getScaleAtFrame(layer, frame);
        // A zero or negative scale on either axis draws nothing.
        if (scales[0] <= 0 || scales[1] <= 0) return;
        // 宽高都按输出宽度与模板宽度之比缩放
        float ratio = (float) width / template.getWidth();
        float absWidth = layer.getWidth();
        float absHeight = layer.getHeight();
        float absScaleX = scales[0];
        float absScaleY = scales[1];
        float imgW = absWidth * absScaleX * ratio;
        float imgH = absHeight * absScaleY * ratio;
        int size = (int) Math.max(imgW, imgH);
        // Layers at least 250 dp across, in pixels, get the large icon set; the name suffix then
        // picks the image, video or other icon.
        boolean isBigSize = size >= DensityUtils.dp2px(context, 250.0F);
        int iconRes;
        if (isBigSize) {
            String name = layer.getName();
            if (name.contains(TemplateUtils.IMAGE_SUFFIX)) iconRes = R.drawable.f1;
            else if (name.contains(TemplateUtils.VIDEO_SUFFIX)) iconRes = R.drawable.f3;
            else iconRes = R.drawable.f2;
        } else {
            String name = layer.getName();
            if (name.contains(TemplateUtils.IMAGE_SUFFIX)) iconRes = R.drawable.f4;
            else if (name.contains(TemplateUtils.VIDEO_SUFFIX)) iconRes = R.drawable.f6;
            else iconRes = R.drawable.f5;
        }
        Bitmap bitmap = bitmaps.get(key);
        // An existing bitmap is kept when its longer side already covers size.
        boolean ready = bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) >= size;
        if (!ready) {
            bitmap = Bitmap.createBitmap((int) imgW, (int) imgH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The icon is drawn as a size×size square centred on the bitmap; in the 300×225
            // example top is -37.5, so the icon's top and bottom fall outside the bitmap.
            float left = (imgW - size) / 2.0f;
            float top = (imgH - size) / 2.0f;
            RectF dst = new RectF(left, top, left + size, size + top);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // 绘制占位图标
            long iconKey = iconRes;
            Bitmap icon = iconCache.get(iconKey);
            if (icon == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Asks for 2-byte RGB_565 pixels, which have no alpha channel; the decoder treats
                // this only as a preference.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                icon = BitmapFactory.decodeResource(context.getResources(), iconRes, options);
                iconCache.put(iconKey, icon);
            }
            // A null source rectangle draws the whole icon, scaled into dst.
            canvas.drawBitmap(icon, null, dst, paint);
            bitmaps.put(key, bitmap);
        }
    }

    /**
     * Background, overlay and gradient inputs are set through the constructor; text bytes, config
     * bytes and font data are public fields that callers fill in.
     */
    public static final class RenderData {
        int bgType;
        String bgPath;
        String overlayPath;
        String overlayAlphaPath;
        SparseArray<String> gradientKeys;
        public Map<String, byte[]> textBytes;
        public byte[] configBytes;
        public Map<String, byte[]> fontData;

        public RenderData(String bgPath, SparseArray<String> gradientKeys, String overlayPath, String overlayAlphaPath, int bgType) {
            this.bgPath = bgPath;
            this.gradientKeys = gradientKeys;
            this.overlayPath = overlayPath;
            this.overlayAlphaPath = overlayAlphaPath;
            this.bgType = bgType;
        }
    }

    /**
     * Replaces the texture map that applyBindLayer reads; texture lookups use whatever map was set
     * last.
     */
    public final void setSpriteMap(HashMap<String, LayerTexture> map) {
        glRenderer.layerTextures = map;
    }

}
