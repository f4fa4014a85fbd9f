package com.belribex.template;

/**
 * One keyframe segment as a cubic curve from (x0, y0) to (x3, y3) with control points (x1, y1)
 * and (x2, y2); x is time.
 */
public class Keyframe {
    public float x0;
    public float y0;
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float x3;
    public float y3;

    /** The time the segment covers. */
    public float getSpan() {
        return x3 - x0;
    }
}
