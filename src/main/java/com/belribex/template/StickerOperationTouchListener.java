/*
 * Touch listener that passes each touch-down event to the view's handler for the current sticker.
 * On touch-up, it tells the view's operation listener that an operation has finished, and it does
 * nothing when no listener is set.
 */
package com.belribex.template;

import android.view.MotionEvent;

import com.belribex.templateandroid.sticker.StickerView;

public class StickerOperationTouchListener implements StickerTouchListener {
    @Override public final void onTouchDown(StickerView stickerView, MotionEvent e) {
        stickerView.handleCurrentStickerTouch(e);
    }

    @Override public final void onTouchUp(StickerView stickerView, MotionEvent e) {
        if (stickerView.getOnStickerOperationListener() != null) {
            StickerView.OnStickerOperationListener listener = stickerView.getOnStickerOperationListener();
            stickerView.getCurrentSticker();
            listener.onStickerOperationFinished(stickerView);
        }
    }
}
