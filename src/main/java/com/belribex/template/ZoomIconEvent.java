package com.belribex.template;

/**
 * Zooms and rotates the current sticker while its icon is dragged.
 */
public class ZoomIconEvent extends StickerOperationTouchListener {
}
