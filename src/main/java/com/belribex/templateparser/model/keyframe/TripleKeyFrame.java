/*
 * Animates a Triple in a straight line between its start and end values, blending x and y by the
 * eased progress; z is not interpolated.
 */
package com.belribex.templateparser.model.keyframe;

import android.graphics.PointF;

import com.belribex.templateparser.model.Triple;

public class TripleKeyFrame extends AbsKeyFrame<Triple> {
    public TripleKeyFrame(String name, float delay, Triple startValue, Triple endValue, PointF interpolatorStartValue, PointF interpolatorEndValue) {
        super(name, delay, startValue, endValue, interpolatorStartValue, interpolatorEndValue);
    }

    public TripleKeyFrame(String name, Triple startValue, Triple endValue) {
        super(name, startValue, endValue);
    }

    @Override
    public Triple interpolate(float currentFrame, Triple startValue, Triple endValue) {
        Triple value = new Triple();
        float currentProgress = getInterpolator().getInterpolation((currentFrame - getStartFrame()) / (getEndFrame() - getStartFrame()));
        // Each axis is start + progress × (end − start), so going from (0, 100) to (40, 0) at
        // progress 0.5 gives (20, 50). The PointF only holds the pair before it is copied into a
        // new Triple, whose z stays at its default.
        PointF point = new PointF(((endValue.x - startValue.x) * currentProgress) + startValue.x, (currentProgress * (endValue.y - startValue.y)) + startValue.y);
        value.x = point.x;
        value.y = point.y;
        return value;
    }
}
