package com.belribex.template;

/**
 * Flips the current sticker when its icon is released.
 */
public class FlipIconEvent extends StickerTouchAdapter {
}
