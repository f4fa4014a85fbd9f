/*
 * Immutable Frame holding one decoded bitmap with its sequence index, display duration in
 * milliseconds and size, as built by SequenceImage.getFrame.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class BitmapFrame
        implements Frame
{
    private final int duration;
    private final int height;
    private final Bitmap bitmap;
    private final Rect bounds;
    private final int index;
    private final int width;

    public BitmapFrame(int index, int width, int height, int duration, Bitmap bitmap) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.bitmap = bitmap;
        // Bounds is always null, so AnimatedDrawableBase.draw passes a null source rect and the
        // full bitmap is drawn.
        this.bounds = null;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    public final Rect getBounds() {
        return this.bounds;
    }
}
