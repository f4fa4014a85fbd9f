/*
 * Handles the delete icon's touch. A press goes straight to the shared StickerDeleteTouchListener.
 * A release waits until the view's operation listener agrees through Callback. Without an
 * operation listener the delete runs at release.
 */
package com.belribex.template;

import android.view.MotionEvent;

import com.belribex.templateandroid.sticker.StickerView;

/**
 * Asks the view's operation listener before the current sticker is removed; the removal itself
 * is StickerDeleteTouchListener's.
 */
public class DeleteIconEvent implements StickerTouchListener {
    private final StickerDeleteTouchListener deleteListener = new StickerDeleteTouchListener();

    public interface Callback {
        void delete(Sticker sticker);
    }

    @Override
    public void onTouchDown(StickerView stickerView, MotionEvent e) {
        deleteListener.onTouchDown(stickerView, e);
    }

    @Override
    public void onTouchUp(final StickerView stickerView, final MotionEvent e) {
        if (stickerView.getOnStickerOperationListener() == null) {
            deleteListener.onTouchUp(stickerView, e);
            return;
        }
        // The listener may call delete later or never. When it does, the sticker it passes becomes
        // current first so the removal acts on it, and the MotionEvent captured at release is
        // reused.
        stickerView.getOnStickerOperationListener().onStickerDeleteRequested(stickerView.getCurrentSticker(), new Callback() {
            @Override
            public void delete(Sticker sticker) {
                stickerView.setCurrentSticker(sticker);
                deleteListener.onTouchUp(stickerView, e);
            }
        });
    }
}
