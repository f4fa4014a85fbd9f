/*
 * Wraps the list of keyframes for one layer and creates it empty on first access, so callers add
 * keyframes straight into the returned list; until then toString prints null for it.
 */
package com.belribex.templateparser.model;

import com.belribex.templateparser.model.keyframe.AbsKeyFrame;

import java.util.ArrayList;
import java.util.List;

public class TemplateKeyFrame {
    private List<AbsKeyFrame> keyFrames;

    public List<AbsKeyFrame> getKeyFrames() {
        if (this.keyFrames == null) {
            this.keyFrames = new ArrayList<>();
        }
        return this.keyFrames;
    }

    @Override
    public String toString() {
        return "{\"keyFrames\":" + this.keyFrames + "}";
    }
}
