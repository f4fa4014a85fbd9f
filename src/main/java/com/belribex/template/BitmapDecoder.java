package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file; null when it cannot be decoded.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    public static Bitmap decode(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
