/*
 * A template layer's texture with its mappings: the 3x3 texture-coordinate transform of the bound
 * picture (texCoords; externalTexCoords for a rotated video), the SurfaceTexture matrix of a video
 * layer, the bound bitmap and whether the layer shows a video.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.opengl.Matrix;

public final class LayerTexture {
    public GLTexture texture;
    public final float[] textureMatrix = new float[16];
    public final float[] texCoords = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    public float[] externalTexCoords;
    public final BitmapHolder bitmapHolder = new BitmapHolder();
    public final Source source = new Source();

    public LayerTexture(GLTexture texture) {
        this.texture = texture;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /** The SurfaceTexture transform (16 values) of a video layer. */
    public void setTextureMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, textureMatrix, 0, 16);
    }

    /** The texture-coordinate transform: the first 9 values (android.graphics.Matrix order). */
    public void setTexCoords(float[] values) {
        System.arraycopy(values, 0, texCoords, 0, 9);
    }

    /** The transform of a rotated video's frames; null when the video is not rotated. */
    public void setExternalTexCoords(float[] values) {
        if (values == null) {
            externalTexCoords = null;
            return;
        }
        if (externalTexCoords == null) {
            externalTexCoords = new float[9];
        }
        System.arraycopy(values, 0, externalTexCoords, 0, 9);
    }

    public static final class BitmapHolder {
        public Bitmap bitmap;
    }

    public static final class Source {
        public boolean isVideo;
    }
}
