/*
 * Animates an x,y position along a path rather than a straight line. The constructor measures the
 * path that TemplateParser.buildPath returns for the start and end points and the two path control
 * points. interpolate eases progress through the frame range and takes the point at that fraction
 * of the path length. The path is measured only once, so after the start or end value or the path
 * control points change, initPathMeasure must be called again for interpolate to follow them.
 */
package com.belribex.templateparser.model.keyframe;

import android.graphics.PathMeasure;
import android.graphics.PointF;

import com.belribex.template.TemplateParser;
import com.belribex.templateparser.model.Triple;

public class PositionKeyFrame extends TripleKeyFrame {
    private PathMeasure pathMeasure;
    private final float[] pos = new float[2];
    /**
     * These fields are initialised before the constructor body runs, so the first initPathMeasure
     * call sees (0,0) and (1,1) unless the points are changed and the path is measured again.
     */
    private PointF pathInterpolatorStartValue = new PointF(0.0f, 0.0f);
    private PointF pathInterpolatorEndValue = new PointF(1.0f, 1.0f);

    public PointF getPathInterpolatorStartValue() {
        return this.pathInterpolatorStartValue;
    }

    /**
     * Updates the point in place without measuring the path again.
     */
    public final void setPathInterpolatorStartValue(float x, float y) {
        this.pathInterpolatorStartValue.set(x, y);
    }

    public PointF getPathInterpolatorEndValue() {
        return this.pathInterpolatorEndValue;
    }

    public final void setPathInterpolatorEndValue(float x, float y) {
        this.pathInterpolatorEndValue.set(x, y);
    }

    public PositionKeyFrame(String name, float delay, Triple startValue, Triple endValue, PointF interpolatorStartValue, PointF interpolatorEndValue) {
        super(name, delay, startValue, endValue, interpolatorStartValue, interpolatorEndValue);
        initPathMeasure();
    }

    public final void initPathMeasure() {
        Triple start = getStartValue();
        Triple end = getEndValue();
        this.pathMeasure = new PathMeasure(TemplateParser.buildPath(start.x, start.y, end.x, end.y, this.pathInterpolatorStartValue, this.pathInterpolatorEndValue), false);
    }

    @Override
    public final Triple interpolate(float currentFrame, Triple startValue, Triple endValue) {
        Triple value = new Triple();
        // With start frame 0, end frame 20 and current frame 10 the raw fraction is 0.5, and the
        // easing curve then maps it to the progress used as a fraction of the distance.
        float currentProgress = getInterpolator().getInterpolation((currentFrame - getStartFrame()) / (getEndFrame() - getStartFrame()));
        // A zero-length path, as when the start and end points coincide, falls back to a copy of
        // the start value, including z.
        if (this.pathMeasure.getLength() == 0.0f) {
            Triple start = getStartValue();
            value.x = start.x;
            value.y = start.y;
            value.z = start.z;
        } else {
            // The distance is progress times total length, so progress 0.25 on a path of length
            // 200 reads the point 50 units along. Only x and y are written, so z keeps the default
            // of a new Triple.
            this.pathMeasure.getPosTan(currentProgress * this.pathMeasure.getLength(), this.pos, null);
            value.x = this.pos[0];
            value.y = this.pos[1];
        }
        return value;
    }
}
