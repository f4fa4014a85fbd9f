package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Renders a sticker at its own size, unflipped and untransformed, for the export.
 */
public final class StickerBitmapUtils {
    private StickerBitmapUtils() {}

    public static Bitmap toBitmap(Sticker sticker) {
        Bitmap bitmap = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(bitmap), false);
        return bitmap;
    }
}
