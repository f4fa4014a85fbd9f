/*
 * Draws a video layer's external texture through its SurfaceTexture transform matrix.
 */
package com.belribex.template;

import android.content.Context;

public final class MaskedProgram extends OverlayProgram {
    public MaskedProgram(Context context) {
        super(context);
    }

    public void setTextureMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, textureMatrix, 0, 16);
    }
}
