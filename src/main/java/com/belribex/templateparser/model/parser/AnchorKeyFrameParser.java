/*
 * Reads one key frame JSON object into a TripleKeyFrame with three components per value. Members
 * "t", "o", "i", "s" and "e" fill the time, two easing points and the start and end triples, and
 * unknown members are skipped. Each call first ends the last frame in the shared list at this
 * frame's time. It then appends a new frame only if some member other than "t" appeared. Calls
 * must therefore run in time order on one list, and the stateless singleton can be reused for
 * every call.
 */
package com.belribex.templateparser.model.parser;

import android.graphics.PointF;
import android.util.JsonReader;

import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.AbsKeyFrame;
import com.belribex.templateparser.model.keyframe.TripleKeyFrame;

import java.io.IOException;
import java.util.List;

public class AnchorKeyFrameParser extends AbsKeyFrameParser {
    /**
     * Holds no state, so one shared instance can parse every frame.
     */
    public static final AnchorKeyFrameParser INSTANCE = new AnchorKeyFrameParser();

    @Override
    public final void parseKeyFrame(JsonReader reader, String propertyName, List<TripleKeyFrame> frameList)
            throws IOException {
        // Stays true while the object holds nothing besides the time, so no key frame is added.
        boolean edgeTrim = true;
        Triple startTriple = new Triple((byte) 0);
        Triple endTriple = new Triple((byte) 0);
        // These are the defaults when "o" or "i" is missing: a frame with only "s" and "e" keeps
        // inPt at (0,0) and outPt at (1,1).
        PointF inPt = new PointF(0.0f, 0.0f);
        PointF outPt = new PointF(1.0f, 1.0f);
        float time = 0.0f;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "t":
                    // Without a "t" member the time stays 0, and that 0 also becomes the previous
                    // frame's end frame.
                    time = (float) reader.nextDouble();
                    break;
                case "o":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "x":
                                inPt.x = (float) reader.nextDouble();
                                break;
                            case "y":
                                inPt.y = (float) reader.nextDouble();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    edgeTrim = false;
                    break;
                case "i":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "x":
                                outPt.x = (float) reader.nextDouble();
                                break;
                            case "y":
                                outPt.y = (float) reader.nextDouble();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    edgeTrim = false;
                    break;
                case "s":
                    // Expects an array of exactly three numbers; more than three makes endArray
                    // throw.
                    reader.beginArray();
                    startTriple.x = (float) reader.nextDouble();
                    startTriple.y = (float) reader.nextDouble();
                    startTriple.z = (float) reader.nextDouble();
                    reader.endArray();
                    edgeTrim = false;
                    break;
                case "e":
                    reader.beginArray();
                    endTriple.x = (float) reader.nextDouble();
                    endTriple.y = (float) reader.nextDouble();
                    endTriple.z = (float) reader.nextDouble();
                    reader.endArray();
                    edgeTrim = false;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Ends the frame added by the previous call: with frames at times 0 and 30, the second
        // call sets the first frame's end frame to 30. This runs even when this call adds no
        // frame.
        int size = frameList.size();
        if (size > 0) {
            AbsKeyFrame lastKeyFrame = frameList.get(size - 1);
            if (lastKeyFrame != null) {
                lastKeyFrame.setEndFrame(time);
            }
        }
        // An object holding only "t" still ends the previous frame but adds no frame of its own.
        if (!edgeTrim) {
            frameList.add(new TripleKeyFrame(propertyName, time, startTriple, endTriple, inPt, outPt));
        }
    }
}
