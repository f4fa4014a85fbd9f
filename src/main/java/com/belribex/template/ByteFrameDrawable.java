package com.belribex.template;

/**
 * Animated sticker drawable whose frames are encoded images held in memory.
 */
public class ByteFrameDrawable extends AnimatedStickerDrawable {
    public ByteFrameDrawable(ByteMatrix frames) {
        super(frames);
    }
}
