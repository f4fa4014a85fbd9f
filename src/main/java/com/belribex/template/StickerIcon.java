package com.belribex.template;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A corner handle of StickerView; its iconEvent gets the touches that start on it.
 */
public class StickerIcon extends CircleSticker {
    public StickerTouchListener iconEvent;

    public StickerIcon(Context context, Drawable drawable, int gravity) {
        super(drawable, gravity, Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) / 2.0f);
    }
}
