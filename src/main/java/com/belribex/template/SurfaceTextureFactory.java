/*
 * Makes SurfaceTextures on one Looper thread of their own, so that their onFrameAvailable
 * callbacks arrive there, whatever thread waits for a frame (decode and render threads have no
 * Looper, and the main thread may be the one waiting).
 */
package com.belribex.template;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class SurfaceTextureFactory {
    private static Handler handler;

    private SurfaceTextureFactory() {
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("SurfaceTextureFactory");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static SurfaceTexture createSurfaceTexture(final int textureId) {
        FutureTask<SurfaceTexture> task = new FutureTask<>(new Callable<SurfaceTexture>() {
            @Override
            public SurfaceTexture call() {
                return new SurfaceTexture(textureId);
            }
        });
        handler().post(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
