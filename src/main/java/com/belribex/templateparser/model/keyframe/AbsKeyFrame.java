/*
 * Base of all keyframes: an animated value of type T that runs from a start value to an end value
 * over a range of frames, shaped by a cubic Bezier easing curve. The constructor builds the easing
 * interpolator once from two control points. Subclasses implement interpolate, which reads
 * startFrame, endFrame and the interpolator to blend the two values, and getValue calls it with
 * the stored values. endFrame is not a constructor argument and stays 0 until setEndFrame is
 * called, so it must be set before getValue.
 */
package com.belribex.templateparser.model.keyframe;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import android.support.v4.view.animation.PathInterpolatorCompat;

public abstract class AbsKeyFrame<T> {
    private String name;
    private float startFrame;
    private float endFrame;
    private T startValue;
    private T endValue;
    private Interpolator interpolator;
    private PointF interpolatorStartValue;
    private PointF interpolatorEndValue;

    public abstract T interpolate(float currentFrame, T startValue, T endValue);

    public AbsKeyFrame(String name, float delay, T startValue, T endValue, PointF interpolatorStartValue, PointF interpolatorEndValue) {
        this.name = name;
        // The delay becomes the start frame, floored to a whole frame (4.6 gives 4.0);
        // setStartFrame below stores its argument without flooring.
        this.startFrame = (float) Math.floor(delay);
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolatorStartValue = interpolatorStartValue;
        this.interpolatorEndValue = interpolatorEndValue;
        // cubic bezier easing from the two control points
        this.interpolator = PathInterpolatorCompat.create(interpolatorStartValue.x, interpolatorStartValue.y, interpolatorEndValue.x, interpolatorEndValue.y);
    }

    /**
     * The control points (0,0) and (1,1) lie on the diagonal, so the Bezier curve is the line y =
     * x and the easing is linear; the delay is 0.
     */
    public AbsKeyFrame(String name, T startValue, T endValue) {
        this(name, 0.0f, startValue, endValue, new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getStartFrame() {
        return this.startFrame;
    }

    public void setStartFrame(float startFrame) {
        this.startFrame = startFrame;
    }

    public float getEndFrame() {
        return this.endFrame;
    }

    public T getStartValue() {
        return this.startValue;
    }

    public void setStartValue(T startValue) {
        this.startValue = startValue;
    }

    public T getEndValue() {
        return this.endValue;
    }

    public void setEndValue(T endValue) {
        this.endValue = endValue;
    }

    public PointF getInterpolatorStartValue() {
        return this.interpolatorStartValue;
    }

    /**
     * Only the stored point changes; the interpolator was built in the constructor and keeps using
     * the old control points.
     */
    public void setInterpolatorStartValue(PointF interpolatorStartValue) {
        this.interpolatorStartValue = interpolatorStartValue;
    }

    public PointF getInterpolatorEndValue() {
        return this.interpolatorEndValue;
    }

    public void setInterpolatorEndValue(PointF interpolatorEndValue) {
        this.interpolatorEndValue = interpolatorEndValue;
    }

    /**
     * Floored like the start frame, so 30.9 becomes 30.0.
     */
    public void setEndFrame(float endFrame) {
        this.endFrame = (float) Math.floor(endFrame);
    }

    public Interpolator getInterpolator() {
        return this.interpolator;
    }

    /**
     * Passes the stored start and end values, so subclasses interpolate between those rather than
     * between values supplied by the caller.
     */
    public final T getValue(float currentFrame) {
        return interpolate(currentFrame, this.startValue, this.endValue);
    }

    @Override
    public String toString() {
        return "{\"name\":\"" + this.name + "\",\"startFrame\":" + this.startFrame + ",\"endFrame\":" + this.endFrame + ",\"startValue\":" + this.startValue + ",\"endValue\":" + this.endValue + ",\"interpolatorStartValue\":[" + this.interpolatorStartValue.x + ", " + this.interpolatorStartValue.y + "],\"interpolatorEndValue\":[" + this.interpolatorEndValue.x + ", " + this.interpolatorEndValue.y + "]}";
    }
}
