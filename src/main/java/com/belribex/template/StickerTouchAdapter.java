/*
 * Base listener whose touch-down does nothing and whose touch-up asks the sticker view to apply
 * its current sticker action. Both methods are final, so subclasses can't change them.
 */
package com.belribex.template;

import android.view.MotionEvent;

import com.belribex.templateandroid.sticker.StickerView;

public abstract class StickerTouchAdapter implements StickerTouchListener {

    @Override
    public final void onTouchDown(StickerView stickerView, MotionEvent e) {

    }

    @Override
    public final void onTouchUp(StickerView stickerView, MotionEvent e) {
        stickerView.applyCurrentStickerAction();
    }
}
