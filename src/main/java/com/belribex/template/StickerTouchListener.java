/*
 * Pair of callbacks that a sticker view calls with itself and the motion event on touch-down and
 * touch-up.
 */
package com.belribex.template;

import android.view.MotionEvent;

import com.belribex.templateandroid.sticker.StickerView;

public interface StickerTouchListener {
    void onTouchUp(StickerView stickerView, MotionEvent e);

    void onTouchDown(StickerView stickerView, MotionEvent e);
}
