package com.belribex.template;

public interface FrameSource
{
    Frame getFrame(int frameNo);
    int getDuration();
    int getFrameCount();
    int getHeight();
    String getName();
    int getWidth();
}
