/*
 * Declares how one key frame JSON object is read from a JsonReader and appended to a property's
 * frame list.
 */
package com.belribex.templateparser.model.parser;

import android.util.JsonReader;

import com.belribex.templateparser.model.keyframe.TripleKeyFrame;

import java.io.IOException;
import java.util.List;

public abstract class AbsKeyFrameParser {
    public abstract void parseKeyFrame(JsonReader reader, String propertyName, List<TripleKeyFrame> frameList)
            throws IOException;
}
