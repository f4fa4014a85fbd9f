package com.belribex.template;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * A round handle drawn at a corner of the selected sticker. stickerType is the corner: 0
 * top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
 */
public class CircleSticker {
    public Drawable drawable;
    public int stickerType;
    public float x;
    public float y;
    public float radius;

    public CircleSticker(Drawable drawable, int stickerType, float radius) {
        this.drawable = drawable;
        this.stickerType = stickerType;
        this.radius = radius;
    }

    public void drawWithHandle(Canvas canvas, Paint paint) {
        int half = (int) radius;
        drawable.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
        drawable.draw(canvas);
    }

    public boolean contains(float px, float py) {
        float dx = px - x;
        float dy = py - y;
        return dx * dx + dy * dy <= radius * radius;
    }
}
