package com.belribex.template;

/**
 * A frame animation shown on an animated sticker; play and stop follow the edit screen's
 * playback.
 */
public class AnimatedStickerDrawable extends AnimatedDrawableBase {
    public AnimatedStickerDrawable(FrameSource frameSource) {
        super(frameSource);
    }

    public void play() {
        start();
    }
}
