/*
 * OpenGL renderer that composites an animated template. Each frame it may draw a full-screen
 * source texture, then draws every layer visible at the current frame as a textured quad placed by
 * keyframe-driven scale, rotation, position and opacity. Layer textures live in layerTextures,
 * keyed by a layer's refId, or its name when refId is empty, and are supplied through setBitmaps,
 * registerTextures or setBitmap. Layers tied to a green-screen texture are rendered into two
 * offscreen framebuffers and merged by a blend program, and an optional final pass combines two
 * mask textures. template and layers must be set before drawing, and setCurrentFrame advances the
 * animation and resets layer states at each loop boundary.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateLayer;
import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.AbsKeyFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TemplateGlRenderer extends BaseGlRenderer {
    private float aspectRatio;
    private GreenScreenProgram greenScreenProgram;
    private ShaderProgram defaultProgram;
    private OverlayProgram overlayProgram;
    private BlendProgram blendProgram;
    private ColorProgram colorProgram;
    private MaskedProgram maskProgram;
    /**
     * Two framebuffers and their color textures, sized to the surface in onSizeChanged; slot 0
     * receives the layer or the B mask, slot 1 the green-screen source or the A mask.
     */
    private int[] fboIds;
    private int[] texIds;
    private ByteBuffer pixelBuffer;
    private boolean hasTextureArray;
    /**
     * Number of external textures in textures; a layer's greenScreenIndex must be below it to take
     * the green-screen path.
     */
    private int textureArrayCount;
    private boolean greenScreenEnabled;
    private boolean hasColorPass;
    private boolean useExternalTexture;

    public GLTexture sourceTexture;
    /**
     * External textures addressed by a layer's greenScreenIndex, allocated only when
     * textureArrayCount is positive.
     */
    public GLTexture[] textures;

    public GLTexture maskTextureA;
    public GLTexture maskTextureB;
    private SurfaceTexture surfaceTexture;

    private float[] layerMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    /**
     * Scratch matrices overwritten for each layer rather than allocated per draw; mvpMatrix ends
     * up as projection times view times layerMatrix.
     */
    private float[] viewProjectionMatrix = new float[16];

    /**
     * Rebuilt from layers at the start of each drawFrame.
     */
    private ArrayList<TemplateLayer> visibleLayers = new ArrayList<>();
    private float currentFrame = 0f;

    public HashMap<String, LayerTexture> layerTextures = new HashMap<>();
    public Template template;
    public List<TemplateLayer> layers;

    public TemplateGlRenderer(Context context, int textureArrayCount, boolean hasGreenScreen, boolean hasColorPass, boolean useExternalTexture) {
        super(context);
        this.greenScreenEnabled = hasGreenScreen;
        this.hasTextureArray = textureArrayCount > 0;
        this.textureArrayCount = textureArrayCount;
        this.hasColorPass = hasColorPass;
        this.useExternalTexture = useExternalTexture;
        this.fboIds = new int[2];
        this.texIds = new int[2];
        // Turns off the base class's cached-texture upload in onSurfaceCreated; this renderer
        // creates its textures in initResources.
        this.needsTextureInit = false;
    }

    @Override
    public final void initResources() {
        // Called from onSurfaceCreated, so programs and textures are created while the GL context
        // is current, and a recreated surface rebuilds all of them.
        this.colorProgram = new ColorProgram(this.context);
        this.greenScreenProgram = new GreenScreenProgram(this.context);
        this.defaultProgram = new ShaderProgram(this.context);
        this.maskProgram = new MaskedProgram(this.context);
        this.overlayProgram = new OverlayProgram(this.context);
        this.blendProgram = new BlendProgram(this.context);

        if (this.hasTextureArray) {
            this.textures = new GLTexture[this.textureArrayCount];
            for (int i = 0; i < this.textureArrayCount; i++) {
                TextureOptions options = new TextureOptions();
                options.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                options.minFilter = GLES20.GL_NEAREST;
                options.magFilter = GLES20.GL_NEAREST;
                options.wrapS = GLES20.GL_CLAMP_TO_EDGE;
                options.wrapT = GLES20.GL_CLAMP_TO_EDGE;
                this.textures[i] = new GLTexture(null, options);
            }
        }

        TextureOptions sourceOptions = new TextureOptions();
        // The source is an external texture when useExternalTexture is set, otherwise a plain 2D
        // texture. It uses nearest sampling when shrunk and linear sampling when enlarged.
        sourceOptions.target = useExternalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        sourceOptions.minFilter = GLES20.GL_NEAREST;
        sourceOptions.magFilter = GLES20.GL_LINEAR;
        sourceOptions.wrapS = GLES20.GL_CLAMP_TO_EDGE;
        sourceOptions.wrapT = GLES20.GL_CLAMP_TO_EDGE;
        this.sourceTexture = new GLTexture(this.sourceTexture, sourceOptions);
        // Mask textures exist only with greenScreenEnabled, the same flag under which drawFrame
        // and release use them.
        if (this.greenScreenEnabled) {
            TextureOptions optionsB = new TextureOptions();
            optionsB.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            optionsB.minFilter = GLES20.GL_LINEAR;
            optionsB.magFilter = GLES20.GL_LINEAR;
            optionsB.wrapS = GLES20.GL_CLAMP_TO_EDGE;
            optionsB.wrapT = GLES20.GL_CLAMP_TO_EDGE;
            this.maskTextureB = new GLTexture(null, optionsB);
            TextureOptions optionsA = new TextureOptions();
            optionsA.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            optionsA.minFilter = GLES20.GL_LINEAR;
            optionsA.magFilter = GLES20.GL_LINEAR;
            optionsA.wrapS = GLES20.GL_CLAMP_TO_EDGE;
            optionsA.wrapT = GLES20.GL_CLAMP_TO_EDGE;
            this.maskTextureA = new GLTexture(null, optionsA);
        }
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Offscreen targets must match the viewport, so they are created again at the new size.
        GLUtil.createFrameBuffers(this.texIds, this.fboIds, width, height);

        this.aspectRatio = (float) width / height;
        
        // The frustum spans x in [-aspectRatio, aspectRatio] and y in [-1, 1] at near plane 3, and
        // the camera sits 3 units from the origin. The z = 0 plane therefore maps those ranges
        // exactly to the screen edges; e.g. a 1080 by 1920 surface gives aspectRatio 0.5625.
        Matrix.frustumM(projectionMatrix, 0, -aspectRatio, aspectRatio, -1, 1, 3, 7);

        // Eye at (0,0,3) looking at the origin with +y up.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0);
    }

    @Override
    protected final Bitmap captureFrame() {
        // pixelBuffer stays null until the first frame drawn with a pending bitmap.
        if (this.pixelBuffer != null) {
            // A new bitmap is built when none is cached or its size differs from the surface;
            // otherwise the cached one is filled and returned.
            if (this.cachedBitmap == null || this.cachedBitmap.getWidth() != this.surfaceWidth || this.cachedBitmap.getHeight() != this.surfaceHeight) {
                return GLUtil.createBitmap(this.pixelBuffer, (int) this.surfaceWidth, (int) this.surfaceHeight);
            } else {
                // glReadPixels returns rows starting at the bottom of the surface; the buffer goes
                // through GLUtil.flipPixels before its bytes are copied into the reused bitmap.
                GLUtil.flipPixels(this.pixelBuffer, (int) this.surfaceWidth, (int) this.surfaceHeight);
                this.cachedBitmap.copyPixelsFromBuffer(this.pixelBuffer);
                return this.cachedBitmap;
            }
        } else {
            return null;
        }
    }

    @Override
    public final void drawFrame() {
        if (this.hasPendingBitmap) {
            // The buffer is sized before any drawing so the readback at the end of this frame has
            // room; e.g. a 1080 by 1920 surface needs 8294400 bytes.
            if (this.pixelBuffer == null || this.pixelBuffer.capacity() != (int) (this.surfaceWidth * this.surfaceHeight * 4)) {
                // The buffer holds 4 bytes per RGBA pixel and is allocated again when the surface
                // size changes.
                this.pixelBuffer = ByteBuffer.allocate((int) (this.surfaceWidth * this.surfaceHeight * 4));
            }
            // Rewound so the readback writes from the first byte.
            this.pixelBuffer.rewind();
        }

        // Additive blending for the background pass; each layer branch below sets its own blend
        // function.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        // The external source goes through the overlay program. Otherwise the color program draws
        // it only when hasColorPass is set, and with neither flag no background is drawn.
        if (this.useExternalTexture) {
            this.overlayProgram.draw(this.vertexBuffer, this.flippedTextureCoordBuffer, this.drawOrderBuffer, this.sourceTexture.textureId, -1, -1, false);
        } else if (this.hasColorPass) {
            this.colorProgram.draw(this.vertexBuffer, this.flippedTextureCoordBuffer, this.drawOrderBuffer, this.sourceTexture.textureId, -1, -1, false);
        }

        // The frame is read once, so visibility and every keyframe sample in this draw use the
        // same value.
        float frame = this.currentFrame;
        this.updateVisibleLayers(frame);

        for (TemplateLayer layer : this.visibleLayers) {
            // A layer with no texture under its key is not drawn at all, and keeps its previous
            // animated state.
            String key = TextUtils.isEmpty(layer.getRefId()) ? layer.getName() : layer.getRefId();
            LayerTexture layerTexture = this.layerTextures.get(key);
            if (layerTexture == null || layerTexture.texture == null) {
                continue;
            }

            GLTexture glTexture = layerTexture.texture;
            // Keyframes are applied in list order, so a later one for the same property overwrites
            // an earlier one; a null list leaves the layer undrawn.
            List<AbsKeyFrame> keyFrames = layer.collectKeyFramesBefore(frame);
            
            if (keyFrames == null) {
                continue;
            }
            for (AbsKeyFrame keyFrame : keyFrames) {
                // Keyframes without positive length are skipped. Others are sampled at min(frame,
                // end), so a finished one holds its end value; e.g. a keyframe spanning 10 to 20
                // is sampled at 20 when the frame is 25.
                if (keyFrame == null || keyFrame.getEndFrame() <= keyFrame.getStartFrame()) {
                    continue;
                }
                // Names s, r, p and o set scale, rotation, position and opacity; any other name
                // changes nothing.
                if ("s".equals(keyFrame.getName())) {
                    layer.setCurrentScale((Triple) keyFrame.getValue(Math.min(frame, keyFrame.getEndFrame())));
                }
                if ("r".equals(keyFrame.getName())) {
                    layer.setCurrentRotation((Float) keyFrame.getValue(Math.min(frame, keyFrame.getEndFrame())));
                }
                if ("p".equals(keyFrame.getName())) {
                    layer.setCurrentPosition(((Triple) keyFrame.getValue(Math.min(frame, keyFrame.getEndFrame()))));
                }
                if ("o".equals(keyFrame.getName())) {
                    layer.setCurrentOpacity((Float) keyFrame.getValue(Math.min(frame, keyFrame.getEndFrame())));
                }
            }
            // Both sizes are divided by template height because the quad's 2 units span the full
            // height while the width spans 2 times aspectRatio. E.g. in a 1080 by 1920 template a
            // 540-wide shape gets 540 / 1920 = 0.28125, drawn 0.5625 units wide out of 1.125, half
            // the screen.
            float scaleW = layer.getShapeWidth() / template.getHeight();
            float scaleH = layer.getShapeHeight() / template.getHeight();

            int greenIndex = layer.getGreenScreenIndex();
            // A greenScreenIndex of -1, or one at or past textureArrayCount, means the layer is
            // drawn directly.
            boolean hasGreen = greenIndex != -1 && greenIndex < this.textureArrayCount;

            // Vertices are transformed in reverse order of these calls: shape size, then keyframe
            // scale, then rotation about z, then translation.
            Matrix.setIdentityM(this.layerMatrix, 0);
            // Position is mapped to [-1, 1] and x is stretched by aspectRatio; e.g. x = 810 in a
            // 1080-wide template gives 0.5, times 0.5625 = 0.28125. For direct draws y is negated
            // and the rotation becomes 360 minus the angle, while green-screen layers keep both as
            // they are.
            Matrix.translateM(this.layerMatrix, 0,
                    normalizeCoord(layer.getCurrentPosition().x, true) * aspectRatio,
                    normalizeCoord(layer.getCurrentPosition().y, false) * (hasGreen ? 1 : -1),
                    0.0f);
            Matrix.rotateM(this.layerMatrix, 0, hasGreen ? layer.getCurrentRotation() : 360.0f - layer.getCurrentRotation(), 0.0f, 0.0f, 1.0f);
            Matrix.scaleM(this.layerMatrix, 0,
                    layer.getCurrentScale().x, layer.getCurrentScale().y,
                    1.0f);
            Matrix.scaleM(this.layerMatrix, 0, scaleW, scaleH, 1.0f);

            ShaderProgram currentProgram;
            // External textures go through the masked program with the layer's texture matrix;
            // ordinary textures use the default program.
            if (!glTexture.isExternal) {
                currentProgram = this.defaultProgram;
            } else {
                currentProgram = this.maskProgram;
                ((MaskedProgram) currentProgram).setTextureMatrix(layerTexture.textureMatrix);
            }

            float[] texCoords = layerTexture.texCoords;
            if (glTexture.isExternal) {
                // External textures prefer their own coordinates and fall back to texCoords when
                // none are set.
                currentProgram.setTextureCoords(layerTexture.externalTexCoords != null ? layerTexture.externalTexCoords : texCoords);
            } else {
                currentProgram.setTextureCoords(texCoords);
            }

            // The MVP is projection times view times the layer matrix.
            Matrix.multiplyMM(this.viewProjectionMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
            Matrix.multiplyMM(this.mvpMatrix, 0, this.viewProjectionMatrix, 0, this.layerMatrix, 0);
            currentProgram.setMvpMatrix(this.mvpMatrix);
            // Opacity comes from the keyframes applied above, or from the last reset in
            // initLayerStates.
            currentProgram.opacity = layer.getCurrentOpacity();

            if (hasGreen) {
                // Render the layer and its green-screen source offscreen, then blend both onto the output
                currentProgram.drawToFramebuffer(this.vertexBuffer, glTexture.isExternal ? this.flippedTextureCoordBuffer : this.textureCoordBuffer, this.drawOrderBuffer, glTexture.textureId, this.fboIds[0], this.texIds[0]);
                this.overlayProgram.drawToFramebuffer(this.vertexBuffer, this.textureCoordBuffer, this.drawOrderBuffer, this.textures[greenIndex].textureId, this.fboIds[1], this.texIds[1]);
                // The blend program reads the green-screen source from slot 1 first and the layer
                // from slot 0 second.
                this.blendProgram.setInputTextures(this.texIds[1], this.texIds[0]);
                // The green path composites with a source factor of one, so the blend function
                // must be switched here before drawing.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                this.blendProgram.draw(this.vertexBuffer, this.flippedTextureCoordBuffer, this.drawOrderBuffer, -1, -1, -1, false);
            } else {
                // Set per layer because a preceding green-screen layer leaves a different blend
                // function active.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // The coordinate buffer choice is the reverse of the offscreen path, whose
                // framebuffer result is drawn again with the flipped buffer, so both paths end in
                // the same orientation.
                currentProgram.draw(this.vertexBuffer, glTexture.isExternal ? this.textureCoordBuffer : this.flippedTextureCoordBuffer, this.drawOrderBuffer, glTexture.textureId, -1, -1, false);
            }
        }

        // Final pass over all layers: the B mask goes into slot 0, the A mask into slot 1, and the
        // green-screen program merges them onto the output with alpha blending.
        if (this.greenScreenEnabled) {
            this.overlayProgram.drawToFramebuffer(this.vertexBuffer, this.textureCoordBuffer, this.drawOrderBuffer, this.maskTextureB.textureId, this.fboIds[0], this.texIds[0]);
            this.overlayProgram.drawToFramebuffer(this.vertexBuffer, this.textureCoordBuffer, this.drawOrderBuffer, this.maskTextureA.textureId, this.fboIds[1], this.texIds[1]);
            this.greenScreenProgram.setInputTextures(this.texIds[1], this.texIds[0]);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            this.greenScreenProgram.draw(this.vertexBuffer, this.flippedTextureCoordBuffer, this.drawOrderBuffer, -1, -1, -1, false);
        }
        if (this.hasPendingBitmap) {
            // Read after every pass, so the capture holds the finished frame; the base class then
            // turns the buffer into a bitmap through captureFrame.
            GLUtil.readPixels((int) this.surfaceWidth, (int) this.surfaceHeight, this.pixelBuffer);
        }

        // Blending is off between frames; drawFrame turns it on again at the start.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private float normalizeCoord(float coord, boolean isX) {
        // Maps 0 to -1 and the template's full width or height to 1; e.g. y = 480 in a 1920-high
        // template gives -0.5.
        return (coord / (isX ? template.getWidth() : template.getHeight())) * 2.0f - 1.0f;
    }

    public final void setCurrentFrame(float currentFrame) {
        // True at frame 0 and each multiple of the end frame, e.g. 0, 90 and 180 for an end frame
        // of 90. With an end frame of 0 the float remainder is NaN, so no reset happens.
        boolean isOneLoop = currentFrame % template.getEndFrame() == 0;
        if (isOneLoop) {
            this.initLayerStates();
        }
        this.currentFrame = currentFrame;
    }

    private void updateVisibleLayers(float currentFrame) {
        this.visibleLayers.clear();
        for (TemplateLayer layer : this.layers) {
            // Both ends are inclusive: a layer spanning 10 to 20 is visible at 10 and at 20.
            if (currentFrame >= layer.getStartFrame() && currentFrame <= layer.getEndFrame()) {
                this.visibleLayers.add(layer);
            }
        }
    }

    // Resets each layer to the start value of the first key frame of every property
    public final void initLayerStates() {
        // Only the first keyframe of each property counts, and the scan stops once all four are
        // found; a layer lacking a property keeps its current value for it.
        for (TemplateLayer layer : this.layers) {
            boolean isSFinish = false;
            boolean isRFinish = false;
            boolean isPFinish = false;
            boolean isOFinish = false;
            for (AbsKeyFrame keyFrame : layer.getTemplateKeyFrame().getKeyFrames()){
                if (isSFinish && isRFinish && isPFinish && isOFinish) {
                    break;
                }
                switch (keyFrame.getName()) {
                    case "s":
                        if (!isSFinish) {
                            layer.setCurrentScale((Triple) keyFrame.getStartValue());
                            isSFinish = true;
                        }
                        continue;
                    case "r":
                        if (!isRFinish) {
                            layer.setCurrentRotation((Float) keyFrame.getStartValue());
                            isRFinish = true;
                        }
                        continue;
                    case "p":
                        if (!isPFinish) {
                            layer.setCurrentPosition((Triple) keyFrame.getStartValue());
                            isPFinish = true;
                        }
                        continue;
                    case "o":
                        if (!isOFinish) {
                            layer.setCurrentOpacity((Float) keyFrame.getStartValue());
                            isOFinish = true;
                        }
                        break;
                }
            }
        }
    }

    public final void release() {
        List<Integer> idList = new ArrayList<>();

        // The source texture is collected under the same flags that make drawFrame draw it.
        if (this.hasColorPass || this.useExternalTexture) {
            idList.add(this.sourceTexture.textureId);
        }
        if (this.hasTextureArray && this.textures != null) {
            for (GLTexture texture : this.textures) {
                if (texture != null) {
                    idList.add(texture.textureId);
                }
            }
        }
        if (this.greenScreenEnabled) {
            idList.add(this.maskTextureA.textureId);
            idList.add(this.maskTextureB.textureId);
        }
        if (this.layerTextures != null) {
            for (LayerTexture layerTexture : this.layerTextures.values()) {
                if (layerTexture == null || layerTexture.texture == null) {
                    continue;
                }
                idList.add(layerTexture.texture.textureId);
            }
        }
        // Color textures of the two framebuffers; the framebuffers themselves are deleted
        // separately below.
        for (int texId : this.texIds) {
            idList.add(texId);
        }
        int[] resources = new int[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            resources[i] = idList.get(i);
        }
        // All texture ids go out in one call; this and the following deletes need the GL context
        // that created them to be current.
        GLES20.glDeleteTextures(resources.length, resources, 0);
        GLES20.glDeleteFramebuffers(this.fboIds.length, this.fboIds, 0);
        GLES20.glDeleteProgram(this.greenScreenProgram.getProgramId());
        GLES20.glDeleteProgram(this.defaultProgram.getProgramId());
        GLES20.glDeleteProgram(this.overlayProgram.getProgramId());
        GLES20.glDeleteProgram(this.maskProgram.getProgramId());
        GLES20.glDeleteProgram(this.blendProgram.getProgramId());
        GLES20.glDeleteProgram(this.colorProgram.getProgramId());
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
            this.surfaceTexture.setOnFrameAvailableListener(null);
        }
        this.context = null;
    }

    /**
     * Builds one uploaded 2D texture per entry with a non-empty key and a bitmap, and stores it
     * under that key in place of any earlier entry. The earlier entry's texture matrix and
     * coordinates carry over, so the layer keeps its mapping.
     */
    public final void setBitmaps(HashMap<String, Bitmap> bitmaps) {
        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
            String key = entry.getKey();
            Bitmap bitmap = entry.getValue();
            if (TextUtils.isEmpty(key) || bitmap == null) {
                continue;
            }
            GLTexture texture = new GLTexture(null);
            texture.loadBitmap(bitmap).upload();
            LayerTexture cachedTexture = this.layerTextures.get(key);
            LayerTexture newTexture = new LayerTexture(texture);
            newTexture.bitmapHolder.bitmap = bitmap;
            if (cachedTexture != null) {
                newTexture.setTextureMatrix(cachedTexture.textureMatrix);
                newTexture.setTexCoords(cachedTexture.texCoords);
                if (cachedTexture.externalTexCoords != null) {
                    newTexture.setExternalTexCoords(cachedTexture.externalTexCoords);
                }
            }
            this.layerTextures.put(key, newTexture);
        }
    }

    /**
     * Only the keys are read, so any value type works. Each key gets a new external texture marked
     * as video, keeping the earlier entry's bitmap, texture matrix and coordinates when one
     * exists.
     */
    public final <T> void registerTextures(HashMap<String, T> bitmaps) {
        for (Map.Entry<String, T> entry : bitmaps.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            TextureOptions options = new TextureOptions();
            options.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            GLTexture texture = new GLTexture(null, options);
            LayerTexture cachedTexture = this.layerTextures.get(key);
            LayerTexture newTexture = new LayerTexture(texture);
            newTexture.source.isVideo = true;
            if (cachedTexture != null) {
                newTexture.bitmapHolder.bitmap = cachedTexture.bitmapHolder.bitmap;
                newTexture.setTextureMatrix(cachedTexture.textureMatrix);
                newTexture.setTexCoords(cachedTexture.texCoords);
                if (cachedTexture.externalTexCoords != null) {
                    newTexture.setExternalTexCoords(cachedTexture.externalTexCoords);
                }
            }
            this.layerTextures.put(key, newTexture);
        }
    }

    /**
     * Loads a bitmap into the texture for id, creating the entry when absent and otherwise reusing
     * its 2D texture. The same LayerTexture is kept, so its matrix and coordinates stay in place.
     */
    public final void setBitmap(String id, Bitmap bitmap) {
        LayerTexture layerTexture = layerTextures.get(id);
        GLTexture texture;
        if (layerTexture == null) {
            texture = new GLTexture(null);
            layerTexture = new LayerTexture(texture);
            layerTextures.put(id, layerTexture);
        } else {
            texture = layerTexture.texture;
            if (texture == null) {
                texture = new GLTexture(null);
                layerTexture.texture = texture;
            } else if (texture.isExternal) {
                GLES20.glDeleteTextures(1, new int[]{texture.textureId}, 0);
                texture = new GLTexture(null);
                layerTexture.texture = texture;
            }
        }
        layerTexture.bitmapHolder.bitmap = bitmap;
        layerTexture.source.isVideo = false;
        texture.loadBitmap(bitmap).upload();
    }
}
