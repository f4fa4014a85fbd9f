/*
 * Animates one float value: it eases progress through the frame range, then blends the start and
 * end values linearly by that progress.
 */
package com.belribex.templateparser.model.keyframe;

import android.graphics.PointF;

public class SingleKeyFrame extends AbsKeyFrame<Float> {
    public SingleKeyFrame(String name, float delay, Float startValue, Float endValue, PointF interpolatorStartValue, PointF interpolatorEndValue) {
        super(name, delay, startValue, endValue, interpolatorStartValue, interpolatorEndValue);
    }

    public SingleKeyFrame(String name, Float startValue, Float endValue) {
        super(name, startValue, endValue);
    }

    @Override
    public final Float interpolate(float currentFrame, Float startValue, Float endValue) {
        // With start frame 0, end frame 20, values 0 and 100, frame 5 and linear easing, progress
        // is 0.25 and the result is 0 + 0.25 × 100 = 25.
        float currentProgress = getInterpolator().getInterpolation((currentFrame - getStartFrame()) / (getEndFrame() - getStartFrame()));
        return Float.valueOf(startValue.floatValue() + (currentProgress * (endValue.floatValue() - startValue.floatValue())));
    }
}
