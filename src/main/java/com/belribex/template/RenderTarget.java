package com.belribex.template;

/**
 * What a node tree draws its laid-out boxes on.
 */
public interface RenderTarget {
    void drawRect(int left, int top, int width, int height);
}
