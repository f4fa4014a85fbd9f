/*
 * Plays a video file through a GL renderer into a texture view; the renderer also applies an
 * overlay bitmap and opacity. The constructor installs the renderer, whose ready callback wraps
 * its SurfaceTexture in a Surface, hands it to the player, prepares it and possibly starts
 * playback. start, setVolume and the overlay setters act later, and overlay changes are queued on
 * the GL thread. release must come last: it frees the player and surface, frees renderer objects
 * on the GL thread and destroys the view.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import com.belribex.templateandroid.gl.BlockingGLTextureView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class VideoTextureController {
    public ProgressMediaPlayer mediaPlayer;
    /**
     * Set only after a successful prepare inside the ready callback, and read by start and
     * release. It is volatile so that write is seen on the calling thread.
     */
    volatile boolean prepared;
    GLVideoRenderer renderer;
    String dataSource;
    PlaybackCallback callback;
    private Context context;
    private BlockingGLTextureView textureView;
    private Surface playerSurface;

    /**
     * The answer can block autoplay after preparing while still allowing a later start call, or
     * the reverse.
     */
    public interface PlaybackCallback {
        boolean canStart(boolean afterPrepare);
    }

    public VideoTextureController(Context context, BlockingGLTextureView textureView, String dataSource, int width, int height, PlaybackCallback callback) {
        this.textureView = textureView;
        this.dataSource = dataSource;
        this.context = context;
        this.callback = callback;
        setup(width, height);
    }

    private void setup(final int width, final int height) {
        renderer = new GLVideoRenderer(context, textureView, width, height);

        mediaPlayer = new ProgressMediaPlayer();

        renderer.readyListener = new BaseGlRenderer.ReadyListener() {
            @Override
            public final void onReady() {
                // The new Surface is attached before the old one is released, so the player never
                // holds a released surface when ready fires again.
                Surface oldSurface = playerSurface;
                playerSurface = new Surface(renderer.surfaceTexture);
                mediaPlayer.setSurface(playerSurface);
                if (oldSurface != null) oldSurface.release();

                mediaPlayer.setLooping(false);
                try {
                    // prepare runs synchronously inside this callback. Any failure is only logged
                    // and leaves prepared as it was, so start does nothing until preparation
                    // succeeds.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(dataSource);
                    mediaPlayer.prepare();
                    if (callback.canStart(true)) {
                        mediaPlayer.start();
                    }
                    // prepared becomes true even when the callback declined to start, so a later
                    // start call can still begin playback.
                    prepared = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        textureView.setRenderer(renderer);
    }

    public final void start() {
        // Starting is skipped until the player is prepared, the texture view is available and the
        // callback agrees; the false argument separates this path from the post-prepare one.
        if (prepared && textureView.isAvailable() && callback.canStart(false)) {
            mediaPlayer.start();
        }
    }

    public final void release() {
        // stop is called only after a successful prepare. The player is then released and nulled,
        // so no other method may be called afterwards.
        if (prepared) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        if (playerSurface != null) {
            playerSurface.release();
            playerSurface = null;
        }
        // The GL objects are deleted on the GL thread, where the context is current, before it ends.
        final CountDownLatch released = new CountDownLatch(1);
        textureView.queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (renderer.surfaceTexture != null) {
                    renderer.release();
                }
                released.countDown();
            }
        });
        try {
            // Waits at most one second. On a timeout or an interrupt the view is destroyed anyway,
            // and an interrupt is flagged again on the thread.
            released.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        textureView.destroy();
        textureView = null;
    }

    public final void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Both overlay setters only queue work, so the change reaches the renderer on its own thread
     * after this method returns.
     */
    public final void setBitmap(final Bitmap bitmap) {
        textureView.queueEvent(new Runnable() {
            @Override
            public final void run() {
                renderer.setOverlayBitmap(bitmap);
            }
        });
    }

    public final void setAlpha(final float alpha) {
        textureView.queueEvent(new Runnable() {
            @Override
            public final void run() {
                renderer.setOverlayOpacity(alpha);
            }
        });
    }
}
