/*
 * Draws the background image opaque.
 */
package com.belribex.template;

import android.content.Context;
import android.opengl.GLES20;

public final class ColorProgram extends ShaderProgram {
    /**
     * Samples the texture and forces alpha to 1, so the output is never translucent whatever the
     * source alpha.
     */
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(texture2D(uTexture, vTexCoord).rgb, 1.0);\n"
            + "}\n";

    public ColorProgram(Context context) {
        // Reuses the base program with a plain 2D texture target.
        super(context, FRAGMENT, GLES20.GL_TEXTURE_2D);
    }
}
