/*
 * Plays a frame sequence from a FrameSource as an Android Drawable, moving one frame at a time
 * through the host's scheduling callback. start or startWhenVisible mark playback as wanted, and
 * startScheduling posts run after the current frame's duration. run then steps the index, counts
 * completed loops and reposts itself until the loop limit is reached. Visibility changes pause and
 * resume scheduling without clearing the started flag, and draw scales the current frame's bitmap
 * into the cached bounds. The frame index, loop counter and current frame are shared between run,
 * the start paths and setFrameIndex.
 */
package com.belribex.template;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

public class AnimatedDrawableBase extends Drawable implements Animatable, Runnable {
    private static final String TAG = "axo";
    /**
     * Bitmap filtering smooths the scaling done in draw when the frame size differs from the
     * bounds.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect bounds = new Rect();
    private FrameSource frameSource;
    /**
     * A loopLimit of 0 means repeat forever; see isLoopFinished.
     */
    private int currentIndex, completedLoops, loopLimit = 0;
    private int frameCount, intrinsicWidth, intrinsicHeight;
    private final String sourceName;
    /**
     * started records that the caller wants playback, and visible decides whether it may run now,
     * so both must be true for scheduling to start.
     */
    private boolean started = false;
    private boolean visible = true, drawn = false;
    private final boolean autoStart;
    private Frame currentFrame;
    /**
     * Written under the object lock but read by isRunning without it, hence volatile.
     */
    private volatile boolean running;

    public AnimatedDrawableBase(FrameSource frameSource) {
        this.frameSource = frameSource;
        sourceName = frameSource.getName();
        frameCount = this.frameSource.getFrameCount();
        intrinsicWidth = this.frameSource.getWidth();
        intrinsicHeight = this.frameSource.getHeight();
        // A negative loop count from the source makes the constructor throw
        // IllegalArgumentException.
        setLoopCount(frameSource.getLoopCount());
        if (this.frameSource.getFrameCount() == 1)
            new StringBuilder("AnimatedDrawable frame count is 1: ").append(sourceName);
        // Loads frame 0 so draw has a frame to show even before start is called.
        setFrameIndex(0);
        autoStart = false;
    }


    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        synchronized (this) {
            started = true;
        }
        if (!visible) {
            return;
        }

        // Forcing restarts from frame 0 with the loop counter cleared.
        startScheduling(true);
    }

    private synchronized void startScheduling(boolean force) {
        // Without this guard, a second start would post a second run chain and frames would
        // advance twice as fast.
        if (running) {
            return;
        }
        running = true;
        if (force) {
            completedLoops = 0;
            setFrameIndex(0);
        }
        invalidateSelf();
        // A single frame is drawn once and never rescheduled, though running stays true.
        if (frameSource.getFrameCount() > 1) {
            // The first step waits for the duration of the frame now shown.
            scheduleSelf(this, SystemClock.uptimeMillis() + currentFrame.getDuration());
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            started = false;
        }
        stopScheduling();
    }

    private synchronized void stopScheduling() {
        running = false;
        // Removes any pending run so no more frames advance.
        unscheduleSelf(this);
    }

    public final void startWhenVisible() {
        synchronized (this) {
            started = true;
        }
        if (!visible) {
            return;
        }
        // Resumes where it left off, unless every loop is used up; then it restarts from frame 0.
        boolean force = isLoopFinished();
        startScheduling(force);
    }

    private void setLoopCount(int loopCount) {
        if (loopCount < 0) {
            throw new IllegalArgumentException("AnimatedDrawable loop count must be >= 0.");
        }
        loopLimit = loopCount;
    }

    /**
     * Calculate the current frame to display, and invalidate.
     */
    public void run() {
        // With 3 frames and loopLimit 2, the indices go 0,1,2,0,1,2. The next wrap raises
        // completedLoops to 2, so scheduling stops and frame 2 stays on screen.
        int nextIndex = currentIndex + 1;
        if (nextIndex >= frameCount) {
            nextIndex = 0;
            completedLoops++;
        }
        if (isLoopFinished()) {
            stopScheduling();
            // Pins the display to the last frame rather than the wrapped index 0.
            setFrameIndex(frameCount - 1);
            return;
        }
        setFrameIndex(nextIndex);
        invalidateSelf();
        // Each step is timed by the duration of the frame just selected.
        scheduleSelf(this, SystemClock.uptimeMillis() + currentFrame.getDuration());
    }

    private boolean isLoopFinished() {
        return loopLimit != 0 && completedLoops >= loopLimit;
    }

    /**
     * Asks the source for a new Frame only when the cached one has a different index, so repeated
     * calls with the same index avoid another decode.
     */
    private void setFrameIndex(int index) {
        currentIndex = index;
        if (currentFrame == null || currentFrame.getIndex() != index) {
            currentFrame = frameSource.getFrame(currentIndex);
        }
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Cached here because draw uses it for every frame.
        this.bounds.set(getBounds());
    }

    @Override
    public boolean setVisible(boolean setVisible, boolean restart) {
        boolean ret = super.setVisible(setVisible, restart);
        this.visible = setVisible;
        // Hiding stops the callbacks but keeps started, so showing again resumes from the current
        // frame and loop count instead of restarting.
        if (!visible)
            stopScheduling();
        else if (started) {
            startScheduling(false);
        }
        return ret;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until the bounds are set to a non-empty rect.
        if (bounds.isEmpty()) {
            return;
        }
        if (!drawn) {
            drawn = true;
            if (autoStart) {
                start();
            }
        }
        // When the frame's source rect is null, the whole bitmap is stretched into bounds.
        canvas.drawBitmap(currentFrame.getBitmap(), currentFrame.getBounds(), bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported translucent, whatever the frame content.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Drops any pending run through the host before clearing the references to the source and
        // frame.
        Callback cb = getCallback();
        if (cb != null) {
            try {
                cb.unscheduleDrawable(this, this);
                setCallback(null);
            } catch (Exception e) {
                Log.e(TAG, "AnimatedDrawable finalize unscheduleDrawable failed: " + e);
            }
        }
        if (frameSource != null) {
            frameSource = null;
        }
        if (currentFrame != null) {
            currentFrame = null;
        }
    }
}
