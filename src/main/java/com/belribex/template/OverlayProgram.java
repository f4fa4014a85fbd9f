/*
 * Draws an external (OES) texture, the frames of a SurfaceTexture.
 */
package com.belribex.template;

import android.content.Context;
import android.opengl.GLES11Ext;

public class OverlayProgram extends ShaderProgram {
    public OverlayProgram(Context context) {
        super(context, FRAGMENT_OES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
