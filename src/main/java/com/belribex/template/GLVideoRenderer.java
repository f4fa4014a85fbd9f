package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.belribex.templateandroid.gl.BlockingGLTextureView;

/**
 * Renders video frames received through a SurfaceTexture, optionally with a bitmap overlay.
 */
public final class GLVideoRenderer extends BaseGlRenderer
        implements SurfaceTexture.OnFrameAvailableListener {
    private BlockingGLTextureView glView;

    /**
     * Frame buffer and texture handles for the offscreen buffer.
     */
    private int[] frameBuffers = new int[1];
    private int[] textures = new int[1];

    /**
     * Surface texture receiving the video frames.
     */
    public SurfaceTexture surfaceTexture;

    /**
     * Program drawing the offscreen texture with the overlay bitmap.
     */
    private FrameProgram frameProgram;

    /**
     * Program drawing the external video texture.
     */
    private OverlayProgram textureDrawer;

    /**
     * Whether the frame buffers have been configured.
     * 初始化完成
     */
    private boolean fboReady;

    /**
     * Whether the player has a frame available.
     * 是否有可用帧
     */
    private boolean frameAvailable;

    /**
     * Whether the renderer is using any kind of overlay.
     * 是否皆叫其他视图
     */
    private boolean hasOverlayBitmap;
    private Bitmap overlayBitmap;
    private float overlayOpacity = 1.0f;

    private int viewWidth;
    private int viewHeight;

    /**
     * Class constructor.
     */
    public GLVideoRenderer(Context context, BlockingGLTextureView glView, int width, int height) {
        super(context);
        this.glView = glView;
        viewHeight = height;
        viewWidth = width;
    }

    @Override
    public final void createCachedTexture() {
        // The previous texture is passed in, so the new one is built from it with options for an
        // external OES texture, which is the type SurfaceTexture needs.
        GLTexture tex = cachedTexture; // 参数拷贝到局部变量
        TextureOptions options = new TextureOptions();
        options.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        options.minFilter = GLES20.GL_NEAREST;
        options.magFilter = GLES20.GL_LINEAR;
        options.wrapS = GLES20.GL_CLAMP_TO_EDGE;
        options.wrapT = GLES20.GL_CLAMP_TO_EDGE;
        cachedTexture = new GLTexture(tex, options).create();
    }

    /**
     * Initialize the renderer resources.
     * 初始化图形程序内部。
     */
    @Override
    public final void initResources() {
        frameProgram = new FrameProgram(context); // 触发初始化
        textureDrawer = new OverlayProgram(context);
        // A SurfaceTexture left from an earlier init is detached and released before being
        // replaced, so it no longer delivers frames.
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }

        surfaceTexture = new SurfaceTexture(cachedTexture.textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        // An overlay set before the programs existed is applied now.
        if (overlayBitmap != null) {
            frameProgram.setOverlayBitmap(overlayBitmap);
            frameProgram.overlayOpacity = overlayOpacity;
        }

        // Frame buffers will be configured on the first size change.
        fboReady = false;
    }

    /**
     * Prepare the resources required for drawing.
     * 初始化图形上下文
     */
    @Override
    public final void onSizeChanged(int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        // The offscreen buffers are created once at the construction size. Later size changes only
        // update the viewport.
        if (fboReady == false) {
            fboReady = true;
            GLUtil.createFrameBuffers(textures, frameBuffers, viewWidth, viewHeight);
        }
    }

    /**
     * Draw the frame being rendered.
     * Is called on every update and is responsible for rendering.
     */
    @Override
    public final void drawFrame() {
        // Update the video texture if a new frame is available.
        synchronized (this) {
            // The check and reset run under the lock because onFrameAvailable sets the flag from
            // another thread. updateTexImage must run on the GL thread.
            if (frameAvailable) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }
        }

        // Clear color and depth buffers.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Draw to the FBO if there's an overlay, otherwise draw to the view.
        if (hasOverlayBitmap) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        } else {
            GLES20.glViewport(0, 0, (int) surfaceWidth, (int) surfaceHeight);
        }

        // Draw the source video texture.
        textureDrawer.draw(vertexBuffer, hasOverlayBitmap ? textureCoordBuffer : flippedTextureCoordBuffer,
                drawOrderBuffer, cachedTexture.textureId, hasOverlayBitmap ? frameBuffers[0] : -1,
                hasOverlayBitmap ? textures[0] : -1);

        // Draw the FBO texture together with the overlay to the view.
        if (hasOverlayBitmap) {
            GLES20.glViewport(0, 0, (int) surfaceWidth, (int) surfaceHeight);

            // Pass in the texture and texture map vertices.
            frameProgram.draw(vertexBuffer, flippedTextureCoordBuffer, drawOrderBuffer,
                    textures[0], -1, -1);
        }
    }

    /**
     * Update the overlay bitmap being rendered.
     */
    public final void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        if (bitmap != null) {
            // The flag follows the bitmap, so clearing the overlay switches drawFrame back to
            // direct drawing.
            hasOverlayBitmap = true;
        } else {
            hasOverlayBitmap = false;
        }

        if (frameProgram != null) {
            frameProgram.setOverlayBitmap(bitmap);
        }
    }

    public final void setOverlayOpacity(float opacity) {
        overlayOpacity = opacity;
        if (frameProgram != null) {
            frameProgram.overlayOpacity = opacity;
        }
    }

    /**
     * Call when the player has a frame ready to be drawn.
     */
    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Signal the view to redraw.
        synchronized (this) {
            frameAvailable = true;
        }
        // The flag is read under the lock in drawFrame. This render request makes sure drawFrame
        // runs to consume it.
        glView.glThread.requestRender();
    }

    /**
     * Release the resources used by this renderer.
     */
    public final void release() {
        // Detach and release the surface texture so it no longer delivers frames.
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }

        // Delete frame buffer, textures & programs.
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
        GLES20.glDeleteTextures(2, new int[]{cachedTexture.textureId, textures[0]}, 0);
        GLES20.glDeleteProgram(frameProgram.getProgramId());
        GLES20.glDeleteProgram(textureDrawer.getProgramId());

        context = null;
    }
}
