/*
 * Reads one key frame JSON object into a TripleKeyFrame for a scale property. Start and end values
 * in "s" and "e" are turned from percent into fractions. The easing points in "o" and "i" take
 * their x and y from the first element of three-number arrays. Like the other parsers, each call
 * ends the previous frame in the list at this frame's time. It appends a new frame only when a
 * member other than "t" was present, so calls must follow time order.
 */
package com.belribex.templateparser.model.parser;

import android.graphics.PointF;
import android.util.JsonReader;

import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.AbsKeyFrame;
import com.belribex.templateparser.model.keyframe.TripleKeyFrame;

import java.io.IOException;
import java.util.List;

public class ScaleKeyFrameParser extends AbsKeyFrameParser {
    /**
     * Holds no state, so the one instance serves every call.
     */
    public static final ScaleKeyFrameParser INSTANCE = new ScaleKeyFrameParser();

    @Override
    public final void parseKeyFrame(JsonReader reader, String propertyName, List<TripleKeyFrame> frameList)
            throws IOException {
        // Stays true while the object holds nothing besides the time, so no key frame is added.
        boolean edgeTrim = true;
        Triple startTriple = new Triple((byte) 0);
        Triple endTriple = new Triple((byte) 0);
        // These are the defaults when "o" or "i" is absent: inPt (0,0) and outPt (1,1).
        PointF inPt = new PointF(0.0f, 0.0f);
        PointF outPt = new PointF(1.0f, 1.0f);
        float time = 0.0f;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "t":
                    time = (float) reader.nextDouble();
                    break;
                case "o":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "x":
                                // Each easing coordinate is expected as an array of exactly three
                                // numbers; only the first is kept and the other two are skipped.
                                reader.beginArray();
                                inPt.x = (float) reader.nextDouble();
                                reader.skipValue();
                                reader.skipValue();
                                reader.endArray();
                                break;
                            case "y":
                                reader.beginArray();
                                inPt.y = (float) reader.nextDouble();
                                reader.skipValue();
                                reader.skipValue();
                                reader.endArray();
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
                                reader.beginArray();
                                outPt.x = (float) reader.nextDouble();
                                reader.skipValue();
                                reader.skipValue();
                                reader.endArray();
                                break;
                            case "y":
                                reader.beginArray();
                                outPt.y = (float) reader.nextDouble();
                                reader.skipValue();
                                reader.skipValue();
                                reader.endArray();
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
                    // Scale values are given in percent.
                    reader.beginArray();
                    // Example: [100, 50, 100] becomes (1.0, 0.5, 1.0), and 0 stays 0.
                    startTriple.x = ((float) reader.nextDouble()) / 100.0f;
                    startTriple.y = ((float) reader.nextDouble()) / 100.0f;
                    startTriple.z = ((float) reader.nextDouble()) / 100.0f;
                    reader.endArray();
                    edgeTrim = false;
                    break;
                case "e":
                    reader.beginArray();
                    // The end value gets the same percent conversion, so [200, 200, 100] becomes
                    // (2.0, 2.0, 1.0).
                    endTriple.x = ((float) reader.nextDouble()) / 100.0f;
                    endTriple.y = ((float) reader.nextDouble()) / 100.0f;
                    endTriple.z = ((float) reader.nextDouble()) / 100.0f;
                    reader.endArray();
                    edgeTrim = false;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Ends the previous frame at this frame's time before anything is added, so the list must
        // be filled in time order.
        int size = frameList.size();
        if (size > 0) {
            AbsKeyFrame lastKeyFrame = frameList.get(size - 1);
            if (lastKeyFrame != null) {
                lastKeyFrame.setEndFrame(time);
            }
        }
        // Skipped when the object held only "t"; the previous frame was still ended above.
        if (!edgeTrim) {
            frameList.add(new TripleKeyFrame(propertyName, time, startTriple, endTriple, inPt, outPt));
        }
    }
}
