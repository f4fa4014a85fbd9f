/*
 * Abstract contract for drawing a SurfaceTexture's frame at a timestamp into a texture.
 */
package com.belribex.template;

import android.graphics.SurfaceTexture;

public abstract class FrameRenderer {
    public abstract void initialize();

    public abstract void renderFrame(SurfaceTexture surface, long timestamp);

    public abstract int getTextureId();
}
