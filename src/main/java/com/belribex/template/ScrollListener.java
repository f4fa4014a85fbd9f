/*
 * Receives the new scroll offsets whenever FrameStripView's scroll position changes.
 */
package com.belribex.template;

public interface ScrollListener {
    void onScrolled(int x, int y);
}
