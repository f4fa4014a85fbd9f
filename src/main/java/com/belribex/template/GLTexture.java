/*
 * A GL texture: the constructor creates its name in the current context with the given options;
 * loadBitmap keeps a bitmap that upload sends to it. An external (OES) texture is filled by a
 * SurfaceTexture instead.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public final class GLTexture {
    public int textureId;
    public boolean isExternal;
    public int width;
    public int height;

    private final TextureOptions options;
    private Bitmap bitmap;

    /**
     * @param previous the texture this one replaces (for instance after the GL context was made
     *                 anew): its bitmap is taken over, so upload() fills the new texture again
     */
    public GLTexture(GLTexture previous) {
        this(previous, new TextureOptions());
    }

    public GLTexture(GLTexture previous, TextureOptions options) {
        this.options = options != null ? options : new TextureOptions();
        this.isExternal = this.options.target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        if (previous != null) {
            bitmap = previous.bitmap;
            width = previous.width;
            height = previous.height;
        }
        create();
    }

    /** Creates the texture name if there is none yet and applies the options. */
    public GLTexture create() {
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        GLES20.glBindTexture(options.target, textureId);
        GLES20.glTexParameteri(options.target, GLES20.GL_TEXTURE_MIN_FILTER, options.minFilter);
        GLES20.glTexParameteri(options.target, GLES20.GL_TEXTURE_MAG_FILTER, options.magFilter);
        GLES20.glTexParameteri(options.target, GLES20.GL_TEXTURE_WRAP_S, options.wrapS);
        GLES20.glTexParameteri(options.target, GLES20.GL_TEXTURE_WRAP_T, options.wrapT);
        GLES20.glBindTexture(options.target, 0);
        return this;
    }

    public GLTexture loadBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        return this;
    }

    /** Sends the loaded bitmap, if any, to the texture. */
    public GLTexture upload() {
        if (bitmap != null && !bitmap.isRecycled() && !isExternal) {
            GLES20.glBindTexture(options.target, textureId);
            GLUtils.texImage2D(options.target, 0, bitmap, 0);
            GLES20.glBindTexture(options.target, 0);
        }
        return this;
    }
}
