/*
 * Keys a green-screen frame over a layer: where the first input is green the second shows
 * through. Both inputs are 2D textures (framebuffer results); output is premultiplied.
 */
package com.belribex.template;

import android.content.Context;
import android.opengl.GLES20;

/**
 * bindInputs puts the green-screen frame on texture unit 0 and the layer on unit 1.
 * setInputTextures has to be called first, because both ids start at -1.
 */
public final class BlendProgram extends ShaderProgram {
    /**
     * key = clamp((g - max(r, b)) * 4). With g = 0.6, r = 0.2 and b = 0.3, (0.6 - 0.3) * 4 = 1.2,
     * which clamps to 1, so the layer shows fully. A green only 0.1 above the others gives 0.4, a
     * partial blend.
     */
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D uTexture2;\n"
            + "void main() {\n"
            + "    vec4 screen = texture2D(uTexture, vTexCoord);\n"
            + "    vec4 layer = texture2D(uTexture2, vTexCoord);\n"
            + "    float key = clamp((screen.g - max(screen.r, screen.b)) * 4.0, 0.0, 1.0);\n"
            + "    gl_FragColor = mix(vec4(screen.rgb * screen.a, screen.a), vec4(layer.rgb * layer.a, layer.a), key);\n"
            + "}\n";

    private int screenTexture = -1;
    private int layerTexture = -1;

    public BlendProgram(Context context) {
        super(context, FRAGMENT, GLES20.GL_TEXTURE_2D);
    }

    public void setInputTextures(int screenTexture, int layerTexture) {
        this.screenTexture = screenTexture;
        this.layerTexture = layerTexture;
    }

    @Override
    protected void bindInputs() {
        bindTexture(0, GLES20.GL_TEXTURE_2D, screenTexture, "uTexture");
        bindTexture(1, GLES20.GL_TEXTURE_2D, layerTexture, "uTexture2");
    }
}
