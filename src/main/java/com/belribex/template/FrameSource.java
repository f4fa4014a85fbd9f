/*
 * Supplies frames by index, plus the count, size, loop count and name a player needs.
 */
package com.belribex.template;

public interface FrameSource
{
    Frame getFrame(int frameNo);
    int getLoopCount();
    int getFrameCount();
    int getHeight();
    String getName();
    int getWidth();
}
