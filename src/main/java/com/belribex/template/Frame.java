/*
 * Contract for one animation frame: its bitmap, source rect, duration and index.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface Frame
{
    Bitmap getBitmap();
    Rect getBounds();
    int getDuration();
    int getIndex();
}
