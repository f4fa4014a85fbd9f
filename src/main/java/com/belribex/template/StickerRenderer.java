/*
 * The save export's frame renderer: draws each decoded frame (an external texture) through the
 * filter's colour table at its opacity, then the image stickers (animated ones frame by frame)
 * that the frame's time falls in, each on the quad its four corner points (GL coordinates) give.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.belribex.templateandroid.entity.StickerData;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class StickerRenderer extends FrameRenderer {
    /**
     * Full-screen quad in GL clip coordinates. TEXTURE_COORDS gives each corner its texture
     * corner, and DRAW_ORDER splits the quad into the triangles (0,1,2) and (0,2,3).
     */
    private static final float[] VERTEX_COORDS = {1f, 1f, -1f, 1f, -1f, -1f, 1f, -1f};
    private static final float[] TEXTURE_COORDS = {1f, 1f, 0f, 1f, 0f, 0f, 1f, 0f};
    private static final short[] DRAW_ORDER = {0, 1, 2, 0, 2, 3};
    /** Sticker corners: top-left, top-right, bottom-left, bottom-right. */
    private static final short[] STICKER_ORDER = {0, 1, 2, 1, 3, 2};
    /**
     * Texture coordinates in the corner order that STICKER_ORDER names: top-left gets (0,0) and
     * bottom-right gets (1,1).
     */
    private static final float[] STICKER_TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * The same corners with u swapped, which mirrors the sticker left to right. Used when
     * isFlipImg is set.
     */
    private static final float[] STICKER_TEXTURE_COORDS_FLIPPED = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};

    private final Context context;
    private final int width;
    private final int height;
    /**
     * overlayBitmap, opacity and stickers are read only by initialize(), so set them before it.
     * Later changes do not reach rendering.
     */
    private Bitmap overlayBitmap;
    private float opacity = 1f;
    private List<StickerData> stickers;

    private GLTexture frameTexture;
    private MaskedProgram frameDrawer;
    private FrameProgram lutProgram;
    private ShaderProgram stickerProgram;
    /**
     * Offscreen texture and framebuffer, created only when an overlay is set. The frame is drawn
     * into them first so the colour-table program can sample it as a plain 2D texture.
     */
    private final int[] fboTextures = new int[1];
    private final int[] frameBuffers = new int[1];
    /**
     * Filled from the SurfaceTexture at every renderFrame, so each frame is sampled with its own
     * transform.
     */
    private final float[] textureMatrix = new float[16];
    private final List<StickerFrames> stickerFrames = new ArrayList<>();
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private ShortBuffer drawOrder;
    private ShortBuffer stickerOrder;

    public StickerRenderer(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    /** The filter's colour table; null draws the frame as it is. */
    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setStickers(List<StickerData> stickers) {
        this.stickers = stickers;
    }

    @Override
    public void initialize() {
        vertexBuffer = GLUtil.toFloatBuffer(VERTEX_COORDS);
        textureBuffer = GLUtil.toFloatBuffer(TEXTURE_COORDS);
        drawOrder = GLUtil.toShortBuffer(DRAW_ORDER);
        stickerOrder = GLUtil.toShortBuffer(STICKER_ORDER);
        TextureOptions options = new TextureOptions();
        options.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        // External OES target, as the frame arrives through a SurfaceTexture. getTextureId hands
        // out this texture's id.
        frameTexture = new GLTexture(null, options);
        frameDrawer = new MaskedProgram(context);
        stickerProgram = new ShaderProgram(context);
        // The colour-table path is chosen once, here. lutProgram stays null without an overlay,
        // and renderFrame and release test that null.
        if (overlayBitmap != null) {
            lutProgram = new FrameProgram(context);
            lutProgram.setOverlayBitmap(overlayBitmap);
            lutProgram.overlayOpacity = opacity;
            GLUtil.createFrameBuffers(fboTextures, frameBuffers, width, height);
        }
        // A sticker with no path, fewer than 8 corner values or no decodable image is skipped and
        // never drawn.
        if (stickers != null) {
            for (StickerData sticker : stickers) {
                StickerFrames frames = loadSticker(sticker);
                if (frames != null) {
                    stickerFrames.add(frames);
                }
            }
        }
    }

    private StickerFrames loadSticker(StickerData sticker) {
        String path = sticker.getStickerBytes();
        float[] points = sticker.getStickerMatrix();
        // points holds four (x, y) corners, so at least 8 floats are needed.
        if (TextUtils.isEmpty(path) || points == null || points.length < 8) {
            return null;
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        if (sticker.isDynamic()) {
            // An animated sticker's file holds its frames as chunks of type 3xx, in id order.
            try {
                List<ChunkFile.Chunk> chunks = new ArrayList<>();
                for (ChunkFile.Chunk chunk : new KeyedSearchClient(context).readChunks(context, path)) {
                    // Integer division keeps the chunk types 300 to 399. Example: 312 / 100 == 3,
                    // but 299 / 100 == 2.
                    if (chunk.type / 100 == 3) {
                        chunks.add(chunk);
                    }
                }
                // Sorting by chunkId makes each texture index match the frame's place in the
                // animation, whatever the order in the file.
                Collections.sort(chunks, new Comparator<ChunkFile.Chunk>() {
                    @Override
                    public int compare(ChunkFile.Chunk a, ChunkFile.Chunk b) {
                        return Integer.compare(a.chunkId, b.chunkId);
                    }
                });
                for (ChunkFile.Chunk chunk : chunks) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(chunk.data, 0, chunk.data.length);
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                bitmaps.add(bitmap);
            }
        }
        if (bitmaps.isEmpty()) {
            return null;
        }
        StickerFrames frames = new StickerFrames();
        frames.data = sticker;
        frames.textures = new int[bitmaps.size()];
        for (int i = 0; i < bitmaps.size(); i++) {
            // Each bitmap goes into its own texture and is then recycled, so after loading only
            // the GL textures hold the pixels.
            frames.textures[i] = new GLTexture(null).loadBitmap(bitmaps.get(i)).upload().textureId;
            bitmaps.get(i).recycle();
        }
        float[] corners = new float[8];
        // Only the first 8 values are used; any further values in the matrix are ignored.
        System.arraycopy(points, 0, corners, 0, 8);
        frames.vertices = GLUtil.toFloatBuffer(corners);
        frames.texCoords = GLUtil.toFloatBuffer(sticker.isFlipImg() ? STICKER_TEXTURE_COORDS_FLIPPED : STICKER_TEXTURE_COORDS);
        return frames;
    }

    @Override
    public void renderFrame(SurfaceTexture surface, long timestampUs) {
        surface.getTransformMatrix(textureMatrix);
        frameDrawer.setTextureMatrix(textureMatrix);
        GLES20.glViewport(0, 0, width, height);
        // Blending is off while the frame is drawn, so the frame fully replaces the target's
        // previous contents.
        GLES20.glDisable(GLES20.GL_BLEND);
        if (lutProgram != null) {
            // The frame is drawn into the offscreen texture, then the colour-table program draws
            // that texture to the current target at the opacity fixed in initialize.
            frameDrawer.drawToFramebuffer(vertexBuffer, textureBuffer, drawOrder, frameTexture.textureId, frameBuffers[0], fboTextures[0]);
            lutProgram.draw(vertexBuffer, textureBuffer, drawOrder, fboTextures[0], -1, -1);
        } else {
            frameDrawer.draw(vertexBuffer, textureBuffer, drawOrder, frameTexture.textureId, -1, -1, true);
        }
        // Standard alpha blending lays each sticker's transparent pixels over the frame.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (StickerFrames frames : stickerFrames) {
            StickerData data = frames.data;
            // Compared directly with timestampUs, so start and end are in the same microseconds.
            // Both ends are inclusive.
            if (timestampUs < data.getStartProgress() || timestampUs > data.getEndProgress()) {
                continue;
            }
            int index = 0;
            if (frames.textures.length > 1 && data.getDynamicFPS() > 0) {
                // Example: start 1,000,000, fps 10, 8 frames, timestamp 2,350,000 gives 1.35 s ×
                // 10 = 13.5, truncated to 13, and 13 % 8 = 5. Single-frame stickers and fps ≤ 0
                // stay on frame 0.
                index = (int) ((timestampUs - data.getStartProgress()) / 1000000f * data.getDynamicFPS()) % frames.textures.length;
            }
            // stickerOrder draws the four corners as the triangles (0,1,2) and (1,3,2), so any
            // four points form a quad.
            stickerProgram.draw(frames.vertices, frames.texCoords, stickerOrder, frames.textures[index], -1, -1, false);
        }
        // Leaves blending off for whatever draws next on this context.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public int getTextureId() {
        return frameTexture.textureId;
    }

    /** Frees the GL objects; call with the context current. */
    public void release() {
        // Gathers the frame texture and every sticker texture into one array for a single delete
        // call.
        List<Integer> ids = new ArrayList<>();
        if (frameTexture != null) {
            ids.add(frameTexture.textureId);
        }
        for (StickerFrames frames : stickerFrames) {
            for (int id : frames.textures) {
                ids.add(id);
            }
        }
        int[] textures = new int[ids.size()];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = ids.get(i);
        }
        GLES20.glDeleteTextures(textures.length, textures, 0);
        // The framebuffer, its texture and the colour-table program exist only when lutProgram was
        // created.
        if (lutProgram != null) {
            GLES20.glDeleteTextures(1, fboTextures, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
            GLES20.glDeleteProgram(lutProgram.getProgramId());
        }
        // initialize creates frameDrawer and stickerProgram together, so one null test covers
        // both.
        if (frameDrawer != null) {
            GLES20.glDeleteProgram(frameDrawer.getProgramId());
            GLES20.glDeleteProgram(stickerProgram.getProgramId());
        }
        // Emptied so that a later release does not delete the sticker texture ids again.
        stickerFrames.clear();
    }

    /**
     * One loaded sticker: its data (timing and fps), one texture per animation frame in chunk
     * order, its corner vertices and its texture coordinates.
     */
    private static final class StickerFrames {
        StickerData data;
        int[] textures;
        FloatBuffer vertices;
        FloatBuffer texCoords;
    }
}
