/*
 * A GLES 2 program drawing one textured quad: vertices through an MVP matrix, texture
 * coordinates through a 3x3 transform (android.graphics.Matrix values) and a 4x4 texture matrix
 * (a SurfaceTexture's), colour at the given opacity. This base draws a 2D texture; subclasses
 * change the fragment shader and bind further inputs.
 */
package com.belribex.template;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ShaderProgram {
    /**
     * A Matrix translating by tx=0.1 is uploaded untransposed, so (0.5, 0.5) becomes (0.6, 0.5).
     * t.z differs from 1 only for perspective transforms, and the result then goes through
     * uTexMatrix.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform mat3 uTexTransform;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            // Matrix values are row-major: a row vector times the uploaded matrix applies them.
            + "    vec3 t = vec3(aTexCoord, 1.0) * uTexTransform;\n"
            + "    vTexCoord = (uTexMatrix * vec4(t.xy / t.z, 0.0, 1.0)).xy;\n"
            + "}\n";

    /**
     * Opacity scales only alpha; rgb passes through as sampled, so the visible fade depends on the
     * blend mode the caller sets.
     */
    static final String FRAGMENT_2D = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uOpacity;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(uTexture, vTexCoord);\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * uOpacity);\n"
            + "}\n";

    /**
     * Same as FRAGMENT_2D but samples an external texture. The #extension line must stay first,
     * and the program must be built with GL_TEXTURE_EXTERNAL_OES as its target, as OverlayProgram
     * does.
     */
    static final String FRAGMENT_OES = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform float uOpacity;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(uTexture, vTexCoord);\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * uOpacity);\n"
            + "}\n";

    private static final float[] IDENTITY_3 = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    protected final int programId;
    private final int textureTarget;
    /**
     * Read at every draw, so a change applies to the next draw call.
     */
    public float opacity = 1f;
    private final float[] mvpMatrix = new float[16];
    /**
     * Starts as identity. Subclasses may fill it, for example with a SurfaceTexture's transform,
     * before draw uploads it.
     */
    protected final float[] textureMatrix = new float[16];
    /**
     * A clone, so setTextureCoords writes into this instance's array and never into the shared
     * IDENTITY_3.
     */
    private final float[] texTransform = IDENTITY_3.clone();

    public ShaderProgram(Context context) {
        this(context, FRAGMENT_2D, GLES20.GL_TEXTURE_2D);
    }

    protected ShaderProgram(Context context, String fragmentShader, int textureTarget) {
        this.programId = GLUtil.createProgram(VERTEX_SHADER, fragmentShader);
        this.textureTarget = textureTarget;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    public int getProgramId() {
        return programId;
    }

    /** The 3x3 texture-coordinate transform (android.graphics.Matrix values); null resets it. */
    public void setTextureCoords(float[] transform) {
        // Copies exactly nine values, so a shorter array throws; the caller may reuse its array
        // afterwards.
        System.arraycopy(transform != null ? transform : IDENTITY_3, 0, texTransform, 0, 9);
    }

    public void setMvpMatrix(float[] matrix) {
        // Needs at least 16 values in column-major order, because they are uploaded untransposed.
        System.arraycopy(matrix, 0, mvpMatrix, 0, 16);
    }

    public void draw(FloatBuffer vertices, FloatBuffer texCoords, ShortBuffer indices, int texture, int frameBuffer, int frameBufferTexture) {
        draw(vertices, texCoords, indices, texture, frameBuffer, frameBufferTexture, false);
    }

    /** Draws into the framebuffer (cleared first); its texture then holds the result. */
    public void drawToFramebuffer(FloatBuffer vertices, FloatBuffer texCoords, ShortBuffer indices, int texture, int frameBuffer, int frameBufferTexture) {
        draw(vertices, texCoords, indices, texture, frameBuffer, frameBufferTexture, true);
    }

    /**
     * Draws texture (-1: only the inputs the program binds itself) into frameBuffer with
     * frameBufferTexture attached, or onto the current surface for -1; clear clears the target
     * first.
     */
    public void draw(FloatBuffer vertices, FloatBuffer texCoords, ShortBuffer indices, int texture, int frameBuffer, int frameBufferTexture, boolean clear) {
        // -1 keeps whatever framebuffer is bound. A texture is attached to colour attachment 0
        // only when both ids are given.
        if (frameBuffer != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            if (frameBufferTexture != -1) {
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameBufferTexture, 0);
            }
        }
        // Clearing after the bind clears the target framebuffer to transparent black.
        if (clear) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(programId);
        int position = GLES20.glGetAttribLocation(programId, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(programId, "aTexCoord");
        // Rewinding matters because the pointer starts at the buffer's position. Stride 8 means
        // tightly packed x,y float pairs.
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(position);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uTexMatrix"), 1, false, textureMatrix, 0);
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(programId, "uTexTransform"), 1, false, texTransform, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uOpacity"), opacity);
        // The main texture takes unit 0, so bindInputs should bind its textures on unit 1 or
        // above.
        if (texture != -1) {
            bindTexture(0, textureTarget, texture, "uTexture");
        }
        bindInputs();
        indices.position(0);
        // The count is every index from the start to the limit, for example 6 for a quad of two
        // triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.remaining(), GLES20.GL_UNSIGNED_SHORT, indices);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(textureTarget, 0);
        // Leaves framebuffer 0 bound, not the one bound before the call, so a caller continuing in
        // its own framebuffer must bind it again.
        if (frameBuffer != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /** Binds the program's own inputs; called after the main texture. */
    protected void bindInputs() {
    }

    /**
     * Needs the program in use, since glUniform1i sets the sampler on the current program; draw
     * calls bindInputs after glUseProgram.
     */
    protected final void bindTexture(int unit, int target, int texture, String uniform) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, uniform), unit);
    }
}
