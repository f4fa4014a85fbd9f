/*
 * A TextureView drawn by a GLSurfaceView.Renderer on a GL thread of its own (EGL14 window surface
 * on the view's SurfaceTexture). Frames are drawn on request (glThread.requestRender()); when the
 * view's surface goes away the UI thread blocks until the GL thread has let go of it.
 */
package com.belribex.templateandroid.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class BlockingGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Null until setRenderer and again after destroy; the public field lets callers reach
     * requestRender.
     */
    public GLThread glThread;

    public BlockingGLTextureView(Context context) {
        this(context, null);
    }

    public BlockingGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Call it once: the thread starts at once, and if the view's surface already exists it is
     * handed over here, because onSurfaceTextureAvailable has already fired.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called");
        }
        glThread = new GLThread(renderer);
        glThread.start();
        if (isAvailable()) {
            glThread.setSurface(getSurfaceTexture(), getWidth(), getHeight());
        }
    }

    /**
     * Needs setRenderer first, since glThread is used without a null check.
     */
    public void queueEvent(Runnable event) {
        glThread.queueEvent(event);
    }

    /** Ends the GL thread after it has released the GL objects; waits for it. */
    public void destroy() {
        // Blocks until the GL thread has released EGL, so the renderer gets no more calls after
        // this returns.
        if (glThread != null) {
            glThread.requestExitAndWait();
            glThread = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (glThread != null) {
            glThread.setSurface(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (glThread != null) {
            glThread.setSurface(surface, width, height);
        }
    }

    /**
     * setSurface(null) blocks until the GL thread has destroyed its EGL surface, so returning
     * true, which lets the view release the SurfaceTexture, happens only after GL has let go of
     * it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (glThread != null) {
            glThread.setSurface(null, 0, 0);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * All shared fields above the EGL group are guarded by this object's monitor; the EGL fields
     * and attached are touched only on the GL thread itself.
     */
    public static final class GLThread extends Thread {
        private final GLSurfaceView.Renderer renderer;
        private final List<Runnable> events = new ArrayList<>();
        private SurfaceTexture surface;
        private int width;
        private int height;
        /**
         * Set by setSurface and cleared by the loop once the surface is taken; setSurface waits on
         * this flag.
         */
        private boolean surfaceChanged;
        /**
         * A request made while no surface is attached is dropped the next time the loop wakes;
         * attaching a surface forces a draw anyway.
         */
        private boolean renderRequested;
        private boolean exitRequested;
        /**
         * Set in run's finally, so waiters in setSurface and requestExitAndWait are also freed
         * when the loop ends early or throws.
         */
        private boolean exited;
        /** The SurfaceTexture the EGL window surface is made on, as far as this thread knows. */
        private SurfaceTexture attached;

        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private EGLConfig config;
        private boolean rendererCreated;

        GLThread(GLSurfaceView.Renderer renderer) {
            super("BlockingGLThread");
            this.renderer = renderer;
        }

        public synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void queueEvent(Runnable event) {
            events.add(event);
            notifyAll();
        }

        /** A new surface (null: the old one is going away); blocks until the GL thread has taken it. */
        synchronized void setSurface(SurfaceTexture surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            surfaceChanged = true;
            notifyAll();
            // Also stops when the thread has exited, so a UI call after shutdown does not hang.
            while (surfaceChanged && !exited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without waiting for the GL thread to
                    // take the surface.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        synchronized void requestExitAndWait() {
            exitRequested = true;
            notifyAll();
            while (!exited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public void run() {
            // releaseEgl runs in finally on this thread, the one the context is current on,
            // whether the loop returned or threw.
            try {
                loop();
            } finally {
                releaseEgl();
                synchronized (this) {
                    exited = true;
                    notifyAll();
                }
            }
        }

        private void loop() {
            while (true) {
                List<Runnable> pending;
                boolean draw;
                boolean resized = false;
                synchronized (this) {
                    // Sleeps until there is something to do; a render request only counts when a
                    // surface is attached.
                    while (!exitRequested && events.isEmpty() && !surfaceChanged && !(renderRequested && attached != null)) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop the same way an exit request does.
                            return;
                        }
                    }
                    if (exitRequested) {
                        return;
                    }
                    // Events are copied and then run outside the lock, so other threads can keep
                    // queueing or call setSurface while they run.
                    pending = new ArrayList<>(events);
                    events.clear();
                    if (surfaceChanged) {
                        // A new size on the same SurfaceTexture keeps the EGL surface and only
                        // resizes; a different or null texture replaces it.
                        if (surface != attached) {
                            destroySurface();
                            if (surface != null) {
                                createSurface(surface);
                            }
                        }
                        // Resizing is reported only for a non-null surface; a null surface just
                        // detaches.
                        resized = surface != null;
                        surfaceChanged = false;
                        // Wakes the UI thread blocked in setSurface, once the EGL surface matches
                        // the new SurfaceTexture.
                        notifyAll();
                    }
                    draw = renderRequested && attached != null;
                    renderRequested = false;
                }
                for (Runnable event : pending) {
                    event.run();
                }
                if (resized) {
                    // The renderer receives null for the GL10 argument, since it uses the GLES20
                    // static calls on this EGL context.
                    renderer.onSurfaceChanged(null, width, height);
                    draw = true;
                }
                if (draw) {
                    renderer.onDrawFrame(null);
                    // Without the swap, the drawn frame never reaches the TextureView.
                    EGL14.eglSwapBuffers(display, eglSurface);
                }
            }
        }

        private void createSurface(SurfaceTexture surfaceTexture) {
            // The display, config and context are made once and kept across surfaces, so GL
            // objects the renderer made survive a surface change.
            if (display == EGL14.EGL_NO_DISPLAY) {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                EGL14.eglInitialize(display, version, 0, version, 1);
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                // Asks for one RGBA8888 config that can render OpenGL ES 2.0 and takes the first
                // match.
                EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
                config = configs[0];
                context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            }
            eglSurface = EGL14.eglCreateWindowSurface(display, config, surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
            // attached is what the loop compares against and what gates drawing.
            attached = surfaceTexture;
            // Runs onSurfaceCreated only for the first surface; later surfaces reuse the same
            // context.
            if (!rendererCreated) {
                rendererCreated = true;
                renderer.onSurfaceCreated(null, null);
            }
        }

        /**
         * Detaches the surface but keeps the context current, so the context stays usable until
         * releaseEgl.
         */
        private void destroySurface() {
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, context);
                EGL14.eglDestroySurface(display, eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
            attached = null;
        }

        /**
         * Skips everything when no surface was ever created, since the display is only set up in
         * createSurface.
         */
        private void releaseEgl() {
            if (display != EGL14.EGL_NO_DISPLAY) {
                destroySurface();
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
                display = EGL14.EGL_NO_DISPLAY;
            }
        }
    }
}
