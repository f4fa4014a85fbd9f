/*
 * Reads one key frame JSON object into a PositionKeyFrame whose motion follows a path with tangent
 * control points. It reads "t", "o", "i", "s" and "e" like the other key frame parsers, and also
 * reads "to" and "ti". From each three-element array it keeps only the first two numbers. After
 * parsing it ends the previous frame in the list at this frame's time. If any member besides "t"
 * was seen, it turns the offsets into absolute control points, sets up the frame's path and
 * appends the frame, so calls must follow time order on one list.
 */
package com.belribex.templateparser.model.parser;

import android.graphics.PointF;
import android.util.JsonReader;

import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.AbsKeyFrame;
import com.belribex.templateparser.model.keyframe.PositionKeyFrame;
import com.belribex.templateparser.model.keyframe.TripleKeyFrame;

import java.io.IOException;
import java.util.List;

public class PositionKeyFrameParser extends AbsKeyFrameParser {
    /**
     * setSize stores width and height on this single shared instance, so every caller sees the
     * values it sets.
     */
    public static final PositionKeyFrameParser INSTANCE = new PositionKeyFrameParser();
    private float mHeight;
    private float mWidth;

    public static float passThrough(float value) {
        return value;
    }

    public final void setSize(float width, float height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    public final void parseKeyFrame(JsonReader reader, String propertyName, List<TripleKeyFrame> frameList)
            throws IOException {
        // Stays true while the object holds nothing besides the time, so no key frame is added.
        boolean edgeTrim = true;
        Triple startTriple = new Triple((byte) 0);
        Triple endTriple = new Triple((byte) 0);
        PointF inPt = new PointF(0.0f, 0.0f);
        PointF outPt = new PointF(1.0f, 1.0f);
        // Offsets default to zero, so a frame without "to" or "ti" gets control points equal to
        // its start and end positions.
        PointF startOffset = new PointF(0.0f, 0.0f);
        PointF endOffset = new PointF(0.0f, 0.0f);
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
                    // Keeps only x and y and skips the third number, so the array must still hold
                    // exactly three values.
                    reader.beginArray();
                    startTriple.x = (float) reader.nextDouble();
                    startTriple.y = (float) reader.nextDouble();
                    reader.skipValue();
                    reader.endArray();
                    edgeTrim = false;
                    break;
                case "e":
                    reader.beginArray();
                    endTriple.x = (float) reader.nextDouble();
                    endTriple.y = (float) reader.nextDouble();
                    reader.skipValue();
                    reader.endArray();
                    edgeTrim = false;
                    break;
                case "to":
                    // "to" holds the start tangent offset and "ti" the end tangent offset, both in
                    // the same three-number layout as "s".
                    reader.beginArray();
                    startOffset.x = (float) reader.nextDouble();
                    startOffset.y = (float) reader.nextDouble();
                    reader.skipValue();
                    reader.endArray();
                    edgeTrim = false;
                    break;
                case "ti":
                    reader.beginArray();
                    endOffset.x = (float) reader.nextDouble();
                    endOffset.y = (float) reader.nextDouble();
                    reader.skipValue();
                    reader.endArray();
                    edgeTrim = false;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Ends the previous frame at this time even when this object adds no frame, for example an
        // object holding only "t".
        int size = frameList.size();
        if (size > 0) {
            AbsKeyFrame lastKeyFrame = frameList.get(size - 1);
            if (lastKeyFrame != null) {
                lastKeyFrame.setEndFrame(time);
            }
        }
        if (!edgeTrim) {
            // Tangent offsets are relative to the start and end positions.
            startOffset.x += startTriple.x;
            startOffset.y += startTriple.y;
            endOffset.x += endTriple.x;
            endOffset.y += endTriple.y;
            PositionKeyFrame positionKeyFrame = new PositionKeyFrame(propertyName, time, startTriple, endTriple, inPt,
                    outPt);
            // Both control points are set before initPathMeasure, which is called last, just
            // before the frame is added to the list.
            positionKeyFrame.setPathInterpolatorStartValue(startOffset.x, startOffset.y);
            positionKeyFrame.setPathInterpolatorEndValue(endOffset.x, endOffset.y);
            positionKeyFrame.initPathMeasure();
            frameList.add(positionKeyFrame);
        }
    }
}
