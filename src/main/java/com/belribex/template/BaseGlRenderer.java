/*
 * Base GLSurfaceView renderer that builds one full-screen quad for its subclasses and routes the
 * GL callbacks to abstract hooks. Surface creation may upload a cached texture, then calls
 * initResources, then notifies readyListener. A size change records the size before calling
 * onSizeChanged. Each frame clears to opaque black, runs drawFrame and, after setPendingBitmap,
 * stores one captureFrame result in cachedBitmap.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseGlRenderer implements GLSurfaceView.Renderer {

    public interface ReadyListener {
        void onReady();
    }

    /**
     * Corners in normalized device coordinates, counter-clockwise from top-right, so the unscaled
     * quad fills the viewport; DRAW_ORDER joins them as triangles 0-1-2 and 0-2-3.
     */
    protected static final float[] VERTEX_COORDS = {
            1.0f, 1.0f,     -1.0f, 1.0f,
            -1.0f, -1.0f,   1.0f, -1.0f
    };

    protected static final short[] DRAW_ORDER = {
            0, 1, 2,
            0, 2, 3
    };

    protected static final float[] TEXTURE_COORDS = {
            1.0f, 1.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    /**
     * Same corner order as TEXTURE_COORDS with the vertical coordinate inverted, e.g. the
     * top-right corner samples (1,0) instead of (1,1).
     */
    protected static final float[] TEXTURE_COORDS_FLIPPED = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    private static boolean sInitialized;
    public ReadyListener readyListener;

    protected Context context;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer vertexBufferAlt;
    protected FloatBuffer textureCoordBuffer;
    protected FloatBuffer flippedTextureCoordBuffer;
    protected ShortBuffer drawOrderBuffer;

    protected GLTexture cachedTexture;
    protected float scaleX = 1, scaleY = 1;
    protected boolean needsTextureInit = true;
    protected boolean hasPendingBitmap;
    protected Bitmap cachedBitmap;
    protected float surfaceWidth = 1, surfaceHeight = 1;

    public BaseGlRenderer(Context context) {
        this.context = context;
        vertexBuffer = GLUtil.toFloatBuffer(VERTEX_COORDS);
        vertexBufferAlt = GLUtil.toFloatBuffer(VERTEX_COORDS);
        textureCoordBuffer = GLUtil.toFloatBuffer(TEXTURE_COORDS);
        flippedTextureCoordBuffer = GLUtil.toFloatBuffer(TEXTURE_COORDS_FLIPPED);
        drawOrderBuffer = GLUtil.toShortBuffer(DRAW_ORDER);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 0);
        // Subclasses clear needsTextureInit in their constructor to skip this upload.
        if (this.needsTextureInit) {
            this.createCachedTexture();
        }
        this.initResources();

        // Fires only after initResources, on the GL thread.
        if (this.readyListener != null) {
            this.readyListener.onReady();
        }
    }

    public void createCachedTexture() {
        this.cachedTexture = new GLTexture(this.cachedTexture).upload();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored first so onSizeChanged and later captures see the new size.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.onSizeChanged(width, height);
    }

    public abstract void initResources();

    public abstract void onSizeChanged(int width, int height);

    @Override
    public void onDrawFrame(GL10 gl) {
        // timing values are not used
        System.currentTimeMillis();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        this.drawFrame();
        System.currentTimeMillis();
        // The flag is cleared only after drawFrame, which still sees it and can prepare a
        // readback; one setPendingBitmap call gives one capture.
        if (this.hasPendingBitmap) {
            this.hasPendingBitmap = false;
            this.cachedBitmap = this.captureFrame();
        }
    }

    public abstract void drawFrame();

    /**
     * The default produces no bitmap, so cachedBitmap becomes null after a capture unless a
     * subclass overrides this.
     */
    protected Bitmap captureFrame() {
        return null;
    }

    /**
     * The bitmap goes into cachedBitmap so a subclass can reuse it as the capture target when its
     * size matches.
     */
    public final void setPendingBitmap(Bitmap bitmap) {
        this.cachedBitmap = bitmap;
        this.hasPendingBitmap = true;
    }
}
