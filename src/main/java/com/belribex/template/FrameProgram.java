/*
 * Draws a 2D texture through a colour lookup table (the filter: a 512x512 bitmap of 64 8x8
 * tiles), mixed with the original at overlayOpacity. The LUT bitmap may be set from any thread;
 * it is uploaded at the next draw.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public final class FrameProgram extends ShaderProgram {
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D uLut;\n"
            + "uniform float uIntensity;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(uTexture, vTexCoord);\n"
            + "    float b = c.b * 63.0;\n"
            + "    vec2 q1;\n"
            + "    q1.y = floor(floor(b) / 8.0);\n"
            + "    q1.x = floor(b) - q1.y * 8.0;\n"
            + "    vec2 q2;\n"
            + "    q2.y = floor(ceil(b) / 8.0);\n"
            + "    q2.x = ceil(b) - q2.y * 8.0;\n"
            + "    vec2 t1 = q1 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    vec2 t2 = q2 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    vec4 n = mix(texture2D(uLut, t1), texture2D(uLut, t2), fract(b));\n"
            + "    gl_FragColor = mix(c, vec4(n.rgb, c.a), uIntensity);\n"
            + "}\n";

    public float overlayOpacity = 1f;
    private Bitmap overlayBitmap;
    private boolean overlayChanged;
    private int lutTexture;

    public FrameProgram(Context context) {
        super(context, FRAGMENT, GLES20.GL_TEXTURE_2D);
    }

    public synchronized void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        overlayChanged = true;
    }

    @Override
    protected void bindInputs() {
        // The LUT lives on unit 1: creating and filling it must not disturb unit 0's texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        synchronized (this) {
            if (overlayChanged) {
                overlayChanged = false;
                if (lutTexture == 0) {
                    lutTexture = new GLTexture(null).textureId;
                }
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmap, 0);
                }
            }
        }
        bindTexture(1, GLES20.GL_TEXTURE_2D, lutTexture, "uLut");
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uIntensity"), overlayBitmap != null ? overlayOpacity : 0f);
    }
}
