/*
 * Sets up an EGL display and an OpenGL ES 2 context with 8-bit RGB channels. When given an output
 * Surface, it also creates a window surface on it, then feeds frames from a SurfaceTexture-backed
 * input Surface to that output. setRenderer must run before any frame flows. Each frame then
 * follows a handshake: onFrameAvailable raises a flag shared under frameSyncObject, and awaitFrame
 * waits for it and clears it. drawFrame latches the image and passes it to the renderer, and
 * setPresentationTime with swapBuffers sends the result to the output surface. release tears down
 * the EGL objects and drops every reference.
 */
package com.belribex.template;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class EglInputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Null until setRenderer creates it; frames written into it land in surfaceTexture, which then
     * calls onFrameAvailable on this object.
     */
    public Surface inputSurface;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    /**
     * Length one, so eglChooseConfig keeps at most one match; index 0 serves both the context and
     * the window surface.
     */
    private EGLConfig[] eglConfigs;
    private FrameRenderer renderer;
    private SurfaceTexture surfaceTexture;

    private final Object frameSyncObject = new Object();
    /**
     * Guarded by frameSyncObject; set on the callback thread and cleared by awaitFrame, so at most
     * one unconsumed frame is tracked.
     */
    private boolean frameAvailable;

    public EglInputSurface(Surface surface) {
        initEgl();
        if (surface != null) {
            createWindowSurface(surface);
        }
    }

    private void initEgl() {
        this.eglDisplay = EGL14.eglGetDisplay(0);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            this.eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // 12610 is EGL_RECORDABLE_ANDROID
        int[] attributes = new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, 12610, 1, EGL14.EGL_NONE};
        this.eglConfigs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(this.eglDisplay, attributes, 0, this.eglConfigs, 0, this.eglConfigs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        attributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, this.eglConfigs[0], EGL14.EGL_NO_CONTEXT, attributes, 0);
        checkEglError("eglCreateContext");
        if (this.eglContext == null) {
            throw new RuntimeException("null context");
        }
    }

    public final void setRenderer(FrameRenderer frameRenderer) {
        this.renderer = frameRenderer;
        // The renderer is initialized before its texture id is read. The listener is attached
        // before the Surface is handed out, so the first frame queued on inputSurface already
        // reaches onFrameAvailable.
        this.renderer.initialize();
        this.surfaceTexture = SurfaceTextureFactory.createSurfaceTexture(this.renderer.getTextureId());
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.inputSurface = new Surface(this.surfaceTexture);
    }

    private void createWindowSurface(Surface surface) {
        int[] surfaceAttribs = new int[1];
        surfaceAttribs[0] = EGL14.EGL_NONE;
        this.eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.eglConfigs[0], surface, surfaceAttribs, 0);
        if (this.eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    public final void release() {
        // Unbinds only when this context is current on the calling thread; otherwise
        // eglGetCurrentContext returns a different context or EGL_NO_CONTEXT.
        if (EGL14.eglGetCurrentContext().equals(this.eglContext)) {
            EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        if (this.eglSurface != null) {
            EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
        }
        EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
        if (this.inputSurface != null) {
            this.inputSurface.release();
        }
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
        }
        this.eglDisplay = null;
        this.eglContext = null;
        this.renderer = null;
        this.inputSurface = null;
        this.surfaceTexture = null;
    }

    public final void makeCurrent() {
        if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public final boolean swapBuffers() {
        return EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
    }

    /**
     * Takes nanoseconds, while drawFrame takes microseconds; the time applies to the next swapped
     * buffer, so call this before swapBuffers.
     */
    public final void setPresentationTime(long presentationTimeNsec) {
        EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, presentationTimeNsec);
    }

    public final void awaitFrame() {
        synchronized (this.frameSyncObject) {
            while (!this.frameAvailable) {
                try {
                    // Waits once for up to 500 ms and throws if the flag is still clear, rather
                    // than waiting again; clearing it on success consumes the frame.
                    this.frameSyncObject.wait(500);
                    if (!this.frameAvailable) {
                        throw new RuntimeException("Surface frame wait timed out");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            this.frameAvailable = false;
        }
    }

    public final void drawFrame(long timestampUs) {
        // updateTexImage needs the EGL context that owns the texture to be current on this thread,
        // so makeCurrent must come first.
        this.surfaceTexture.updateTexImage();
        this.renderer.renderFrame(this.surfaceTexture, timestampUs);
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this.frameSyncObject) {
            // A second frame arriving before awaitFrame consumed the first throws here, on the
            // callback thread, so the consumer must keep pace.
            if (!this.frameAvailable) {
                this.frameAvailable = true;
                this.frameSyncObject.notifyAll();
            } else {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
        }
    }

    private static void checkEglError(String op) {
        boolean failed = false;
        // eglGetError returns and clears one error per call, so the loop drains every pending
        // error, logging each in hex, then throws once.
        while (true) {
            int error = EGL14.eglGetError();
            if (error == EGL14.EGL_SUCCESS) {
                break;
            }
            Log.e("EncodeSurfaceHelper", op + ": EGL error: 0x" + Integer.toHexString(error));
            failed = true;
        }
        if (failed) {
            throw new RuntimeException("EGL error encountered (see log)");
        }
    }
}
