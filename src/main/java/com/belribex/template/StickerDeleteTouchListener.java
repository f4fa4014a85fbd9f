/*
 * Touch listener that ignores touch-down and, on touch-up, removes the view's current sticker. It
 * also declares a callback interface that receives a single Sticker.
 */
package com.belribex.template;

import android.view.MotionEvent;

import com.belribex.templateandroid.sticker.StickerView;

public final class StickerDeleteTouchListener implements StickerTouchListener {

    @Override
    public final void onTouchDown(StickerView stickerView, MotionEvent e) {

    }

    @Override
    public final void onTouchUp(StickerView stickerView, MotionEvent e) {
        stickerView.removeSticker(stickerView.getCurrentSticker());
    }

    public interface StickerCallback {
        void onSticker(Sticker using);
    }
}
