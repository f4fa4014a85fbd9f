/*
 * Concrete, non-extendable form of the adapter that adds nothing to its inherited final handlers.
 */
package com.belribex.template;

public final class NoOpStickerTouchAdapter extends StickerTouchAdapter {
}
