/*
 * The template's overlay pass: the first input's colour with the second input (the overlay's
 * alpha video) as its alpha. Both inputs are 2D textures (framebuffer results).
 */
package com.belribex.template;

import android.content.Context;
import android.opengl.GLES20;

public final class GreenScreenProgram extends ShaderProgram {
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D uTexture2;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTexCoord);\n"
            + "    vec4 matte = texture2D(uTexture2, vTexCoord);\n"
            + "    gl_FragColor = vec4(color.rgb, dot(matte.rgb, vec3(0.299, 0.587, 0.114)));\n"
            + "}\n";

    private int colorTexture = -1;
    private int alphaTexture = -1;

    public GreenScreenProgram(Context context) {
        super(context, FRAGMENT, GLES20.GL_TEXTURE_2D);
    }

    public void setInputTextures(int colorTexture, int alphaTexture) {
        this.colorTexture = colorTexture;
        this.alphaTexture = alphaTexture;
    }

    @Override
    protected void bindInputs() {
        bindTexture(0, GLES20.GL_TEXTURE_2D, colorTexture, "uTexture");
        bindTexture(1, GLES20.GL_TEXTURE_2D, alphaTexture, "uTexture2");
    }
}
