/*
 * Target and sampling parameters of a GLTexture.
 */
package com.belribex.template;

import android.opengl.GLES20;

public final class TextureOptions {
    /**
     * Defaults are a 2D target, linear filtering and edge clamping. StickerRenderer switches the
     * target to external OES for decoded frames.
     */
    public int target = GLES20.GL_TEXTURE_2D;
    public int minFilter = GLES20.GL_LINEAR;
    public int magFilter = GLES20.GL_LINEAR;
    public int wrapS = GLES20.GL_CLAMP_TO_EDGE;
    public int wrapT = GLES20.GL_CLAMP_TO_EDGE;
}
