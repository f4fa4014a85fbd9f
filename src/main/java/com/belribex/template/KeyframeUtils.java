package com.belribex.template;

import android.annotation.TargetApi;

import java.util.List;

@TargetApi(value=11)
public final class KeyframeUtils {
	
    public static Keyframe extrapolateKeyframe(List<Keyframe> keyframes, int index){
        if ((index >= 0) && (index <= -1 + keyframes.size()))
            return keyframes.get(index);
        Keyframe result = new Keyframe();
        // 索引越界时，以首/末关键帧为基准，按其跨度外推
        Keyframe edgeKeyframe;
        if (index < 0) {
            edgeKeyframe = keyframes.get(0);
        } else {
            index = index - keyframes.size() + 1;
            edgeKeyframe = keyframes.get(-1 + keyframes.size());
        }
        result.x0 = (edgeKeyframe.x0 + index * edgeKeyframe.getSpan());
        result.y0 = edgeKeyframe.y0;
        result.x1 = (edgeKeyframe.x1 + index * edgeKeyframe.getSpan());
        result.y1 = edgeKeyframe.y1;
        result.x2 = (edgeKeyframe.x2 + index * edgeKeyframe.getSpan());
        result.y2 = edgeKeyframe.y2;
        result.x3 = (edgeKeyframe.x3 + index * edgeKeyframe.getSpan());
        result.y3 = edgeKeyframe.y3;
        return result;
    }
}
