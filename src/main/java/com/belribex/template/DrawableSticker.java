/*
 * Wraps a drawable as a Sticker sized by the drawable's intrinsic size. The sticker id is stored
 * as content. Drawing fills bounds from the origin, so the caller's canvas transform places it.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.belribex.templateandroid.entity.StickerBean;

/**
 * An image or animated sticker drawn from a drawable at its intrinsic size.
 */
public class DrawableSticker extends Sticker {
    private final Drawable drawable;
    public StickerBean stickerBean;

    public DrawableSticker(Context context, Drawable drawable, String stickerId) {
        this.drawable = drawable;
        this.content = stickerId;
    }

    @Override
    public void draw(Canvas canvas, boolean drawOriginal) {
        // A hidden sticker is skipped only in the original-drawing pass; other passes draw it
        // anyway.
        if (!isShown() && drawOriginal) {
            return;
        }
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }

    @Override
    public int getWidth() {
        // A drawable without an intrinsic width reports -1, which becomes this sticker's width.
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }
}
