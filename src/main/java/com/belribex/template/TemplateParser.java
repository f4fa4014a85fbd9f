/*
 * Reads an animation template from a JSON stream into a Template model in one forward pass with
 * Android's JsonReader. parse hands the reader to parseTemplate, which sends each top-level key to
 * a helper for assets, fonts or layers and skips keys it does not know. Layers go on to keyframe,
 * text and shape helpers. Because the stream is read only once, values such as the template width,
 * height and end frame reach later helpers only if their keys come earlier in the document. After
 * the top-level object closes, layer sizes are filled in from the asset map, and the size set on
 * the shared PositionKeyFrameParser.INSTANCE stays set after the call returns. buildPath is a
 * separate helper that builds a Path from two end points and two control points.
 */
package com.belribex.template;

import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateAssets;
import com.belribex.templateparser.model.TemplateFont;
import com.belribex.templateparser.model.TemplateKeyFrame;
import com.belribex.templateparser.model.TemplateLayer;
import com.belribex.templateparser.model.TemplateText;
import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.AbsKeyFrame;
import com.belribex.templateparser.model.keyframe.SingleKeyFrame;
import com.belribex.templateparser.model.keyframe.TripleKeyFrame;
import com.belribex.templateparser.model.parser.AbsKeyFrameParser;
import com.belribex.templateparser.model.parser.AnchorKeyFrameParser;
import com.belribex.templateparser.model.parser.PositionKeyFrameParser;
import com.belribex.templateparser.model.parser.ScaleKeyFrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TemplateParser {
    /**
     * Wraps the stream in an InputStreamReader with the platform default charset and reads exactly
     * one top-level JSON object. The stream is never closed here, so the caller keeps ownership of
     * it. Input of the wrong shape surfaces as an IOException or as an IllegalStateException from
     * JsonReader.
     */
    public static Template parse(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        return parseTemplate(reader);
    }

    /**
     * Fills a new Template one key at a time, in stream order, and skips unknown keys with
     * skipValue so the reader stays in step. A repeated key calls its setter again, so the last
     * value wins; for "assets", "layers" and "fonts" it adds more entries to the same collections.
     */
    private static Template parseTemplate(JsonReader reader) throws IOException {
        Template template = new Template();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "v":
                    template.setVersion(reader.nextString());
                    break;
                case "fr":
                    template.setFrameRate((float) reader.nextDouble());
                    break;
                case "ip":
                    template.setStartFrame((float) reader.nextDouble());
                    break;
                case "op":
                    template.setEndFrame((float) reader.nextDouble());
                    break;
                case "w":
                    template.setWidth(reader.nextInt());
                    break;
                case "h":
                    template.setHeight(reader.nextInt());
                    break;
                case "nm":
                    template.setName(reader.nextString());
                    break;
                case "ddd":
                    template.setDDD(reader.nextInt());
                    break;
                case "assets":
                    parseAssetsList(reader, template);
                    break;
                case "layers":
                    parseLayers(reader, template);
                    break;
                case "fonts":
                    parseFonts(reader, template);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        // Runs only after the whole object is read, because "assets" may come after "layers" in
        // the document; resolving any earlier could miss assets that have not been read yet.
        resolveLayerSizes(template);
        return template;
    }

    /**
     * Stores each asset in the template's map under its "id". A later asset with the same id
     * replaces the earlier one.
     */
    private static void parseAssetsList(JsonReader reader, Template template) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            TemplateAssets assets = parseAsset(reader);
            template.getAssetsMap().put(assets.getId(), assets);
        }
        reader.endArray();
    }

    /**
     * Reads one asset object; the size is kept as float, unlike the template's int width and
     * height. Fields that are absent keep whatever TemplateAssets starts with.
     */
    private static TemplateAssets parseAsset(JsonReader reader) throws IOException {
        TemplateAssets assets = new TemplateAssets();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    assets.setId(reader.nextString());
                    break;
                case "w":
                    assets.setWidth((float) reader.nextDouble());
                    break;
                case "h":
                    assets.setHeight((float) reader.nextDouble());
                    break;
                case "u":
                    assets.setImagePath(reader.nextString());
                    break;
                case "p":
                    assets.setImageName(reader.nextString());
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return assets;
    }

    /**
     * Only the array under "list" is read; any other key in the fonts object is skipped. Fonts are
     * added to the template's list in document order.
     */
    private static void parseFonts(JsonReader reader, Template template) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if ("list".equals(reader.nextName())) {
                reader.beginArray();
                while (reader.hasNext()) {
                    TemplateFont font = parseFont(reader);
                    template.getFonts().add(font);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private static TemplateFont parseFont(JsonReader reader) throws IOException {
        TemplateFont font = new TemplateFont();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "fFamily":
                    font.setFamily(reader.nextString());
                    break;
                case "fStyle":
                    font.setStyle(reader.nextString());
                    break;
                case "fName":
                    font.setName(reader.nextString());
                    break;
                case "ascent":
                    font.setAscent((float) reader.nextDouble());
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return font;
    }

    /**
     * Appends each parsed layer to the template's layer list and then reverses the whole list.
     */
    private static void parseLayers(JsonReader reader, Template template) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            TemplateLayer layer = parseLayer(reader, template);
            template.getLayers().add(layer);
        }
        reader.endArray();
        // Reversing turns document order around, so the first layer in the JSON ends up last in
        // the list. Any layers already in the list, for example from a repeated "layers" key, are
        // reversed along with the new ones.
        Collections.reverse(template.getLayers());
    }

    /**
     * Builds one layer from its keys in stream order. "w"/"h" and "shapes" both set width and
     * height, so whichever comes later in the object wins. Layers with a type of 2 are overwritten
     * again later by resolveLayerSizes.
     */
    private static TemplateLayer parseLayer(JsonReader reader, Template template) throws IOException {
        TemplateLayer layer = new TemplateLayer();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "ddd":
                    layer.setDDD(reader.nextInt());
                    break;
                case "ind":
                    layer.setIndex(reader.nextInt());
                    break;
                case "ty":
                    layer.setType(reader.nextInt());
                    break;
                case "nm":
                    layer.setName(reader.nextString());
                    // Must run after setName, because parseGreenScreenIndex reads the name back
                    // from the layer instead of taking it as an argument.
                    layer.setGreenScreenIndex(parseGreenScreenIndex(layer));
                    break;
                case "refId":
                    layer.setRefId(reader.nextString());
                    break;
                case "parent":
                    layer.setParent(reader.nextInt());
                    break;
                case "ks":
                    layer.setTemplateKeyFrame(parseLayerKeyFrames(reader, template, layer));
                    break;
                case "t":
                    layer.setTemplateText(parseText(reader));
                    break;
                case "w":
                    layer.setWidth(reader.nextInt());
                    break;
                case "h":
                    layer.setHeight(reader.nextInt());
                    break;
                case "ip":
                    layer.setStartFrame((float) reader.nextDouble());
                    break;
                case "op":
                    layer.setEndFrame((float) reader.nextDouble());
                    break;
                case "shapes":
                    parseShapes(reader, layer);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return layer;
    }

    /**
     * Collects the anchor, position, scale, rotation and opacity keyframes into one flat list in
     * the order their keys appear. It also records the first start value of each property except
     * the anchor as the layer's current value.
     */
    private static TemplateKeyFrame parseLayerKeyFrames(JsonReader reader, Template template, TemplateLayer layer) throws IOException {
        // Sets the template size on the shared position parser before any position keyframe is
        // read. The size is only known if the template's "w" and "h" came before "layers";
        // otherwise the values passed are whatever Template starts with.
        PositionKeyFrameParser.INSTANCE.setSize(template.getWidth(), template.getHeight());
        TemplateKeyFrame templateKeyFrame = new TemplateKeyFrame();
        // Opens the object only if the next token starts one, and closes it at the end only in
        // that same case.
        boolean isObject = JsonToken.BEGIN_OBJECT == reader.peek();
        if (isObject) {
            reader.beginObject();
        }
        while (reader.hasNext()) {
            String currentName = reader.nextName();
            List<AbsKeyFrame> list;
            switch (currentName) {
                case "a":
                    list = parseTripleKeyFrames(reader, template, currentName, AnchorKeyFrameParser.INSTANCE);
                    for (AbsKeyFrame frame : list) {
                        templateKeyFrame.getKeyFrames().add(frame);
                    }
                    break;
                case "p":
                    list = parseTripleKeyFrames(reader, template, currentName, PositionKeyFrameParser.INSTANCE);
                    // The start value of the first position keyframe becomes the layer's current
                    // position. For a static "k", that is the single value built in
                    // parseTripleKeyFrames.
                    layer.setCurrentPosition((Triple) list.get(0).getStartValue());
                    for (AbsKeyFrame frame : list) {
                        templateKeyFrame.getKeyFrames().add(frame);
                    }
                    break;
                case "s":
                    list = parseTripleKeyFrames(reader, template, currentName, ScaleKeyFrameParser.INSTANCE);
                    layer.setCurrentScale((Triple) list.get(0).getStartValue());
                    for (AbsKeyFrame frame : list) {
                        templateKeyFrame.getKeyFrames().add(frame);
                    }
                    break;
                case "r":
                    list = parseKeyFrameList(reader, template, currentName);
                    // Rotation and opacity use single-value keyframes, so the start value is cast
                    // to Float rather than Triple. An opacity of 50 therefore arrives here as 0.5.
                    layer.setCurrentRotation((Float) (list.get(0).getStartValue()));
                    for (AbsKeyFrame frame : list) {
                        templateKeyFrame.getKeyFrames().add(frame);
                    }
                    break;
                case "o":
                    list = parseKeyFrameList(reader, template, currentName);
                    layer.setCurrentOpacity((Float) list.get(0).getStartValue());
                    for (AbsKeyFrame frame : list) {
                        templateKeyFrame.getKeyFrames().add(frame);
                    }
                    break;
                default:
                    reader.skipValue();
            }
        }
        if (isObject) {
            reader.endObject();
        }
        return templateKeyFrame;
    }

    /**
     * Splits the layer name on underscores and tries to read the third piece as an int. For
     * example, "bg_green_3" gives 3, "bg_green" gives -1 because it has only two pieces, and
     * "bg_green_x" gives -1 because parsing fails and the exception is ignored. Extra pieces such
     * as "a_b_4_c" still give 4.
     */
    private static int parseGreenScreenIndex(TemplateLayer layer) {
        int index = -1;
        String greenScreenName = layer.getName();
        if (!TextUtils.isEmpty(greenScreenName)) {
            String[] array = greenScreenName.split("_");
            if (array.length >= 3) {
                greenScreenName = array[2];
                try {
                    index = Integer.parseInt(greenScreenName);
                } catch (Exception ignored) {

                }
            }
        }
        return index;
    }

    /**
     * Reads a property whose "k" is either an array of keyframe objects or one plain number. It
     * returns the keyframes it finds in document order.
     */
    private static List<AbsKeyFrame> parseKeyFrameList(JsonReader reader, Template template, String type) throws IOException {
        List<AbsKeyFrame> keyFrameList = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "k":
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        parseSingleKeyFrames(reader, type, keyFrameList);
                    } else {
                        // A plain number is a static value: start and end are equal, and the
                        // keyframe runs until the template's end frame. That end frame is only set
                        // if "op" came before "layers".
                        float value = (float) reader.nextDouble();
                        if ("o".equals(type)) {
                            // Opacity is divided by 100, so 75 becomes 0.75. Rotation is kept as
                            // read.
                            value = value / 100;
                        }
                        SingleKeyFrame keyFrame = new SingleKeyFrame(type, Float.valueOf(value), Float.valueOf(value));
                        keyFrame.setEndFrame(template.getEndFrame());
                        keyFrameList.add(keyFrame);
                    }
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return keyFrameList;
    }

    /**
     * Turns each keyframe object into a SingleKeyFrame and appends it to keyFrameList. The "t" of
     * each entry also becomes the end frame of the keyframe before it.
     */
    private static void parseSingleKeyFrames(JsonReader reader, String propertyName, List<AbsKeyFrame> keyFrameList) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            float startFrame = 0;
            float start = 0;
            float end = 0;
            // These defaults are kept for a keyframe that has no "o" or "i" object: an out tangent
            // of (0,0) and an in tangent of (1,1).
            PointF outTangent = new PointF(0, 0);
            PointF inTangent = new PointF(1, 1);
            // Stays true only while the entry has none of "s", "e", "i" or "o"; such an entry only
            // marks a time.
            boolean l = true;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "t":
                        startFrame = (float) reader.nextDouble();
                        break;
                    case "s":
                        reader.beginArray();
                        // JsonReader's endArray requires the array to end at that point, so "s"
                        // and "e" must each hold exactly one number.
                        start = (float) reader.nextDouble();
                        reader.endArray();
                        l = false;
                        break;
                    case "e":
                        reader.beginArray();
                        end = (float) reader.nextDouble();
                        reader.endArray();
                        l = false;
                        break;
                    case "i":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "x":
                                    reader.beginArray();
                                    inTangent.x = (float) reader.nextDouble();
                                    reader.endArray();
                                    break;
                                case "y":
                                    reader.beginArray();
                                    inTangent.y = (float) reader.nextDouble();
                                    reader.endArray();
                                    break;
                                default:
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                        l = false;
                        break;
                    case "o":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "x":
                                    reader.beginArray();
                                    outTangent.x = (float) reader.nextDouble();
                                    reader.endArray();
                                    break;
                                case "y":
                                    reader.beginArray();
                                    outTangent.y = (float) reader.nextDouble();
                                    reader.endArray();
                                    break;
                                default:
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                        l = false;
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();

            // Every entry, including a time-only one, closes the last keyframe in the list at its
            // own "t". For example, {t:0,s:[0],e:[100]} followed by {t:30} gives one keyframe that
            // ends at frame 30. The final keyframe in the list is never given an end frame here.
            int size = keyFrameList.size();
            if (size > 0) {
                AbsKeyFrame keyFrame = keyFrameList.get(size - 1);
                if (keyFrame != null) {
                    keyFrame.setEndFrame(startFrame);
                }
            }
            // A time-only entry is not added. Opacity start and end are divided by 100, so 100
            // becomes 1.0.
            if (!l) {
                if ("o".equals(propertyName)) {
                    start = start / 100;
                    end = end / 100;
                }
                keyFrameList.add(new SingleKeyFrame(propertyName, startFrame, Float.valueOf(start), Float.valueOf(end), outTangent, inTangent));
            }
        }
        reader.endArray();
    }

    /**
     * Reads a three-part property ("a", "p" or "s"). Entries in "k" that are objects go to the
     * given parser, which appends to olist. Entries that are numbers form one static value.
     */
    private static List<AbsKeyFrame> parseTripleKeyFrames(JsonReader reader, Template template, String type, AbsKeyFrameParser parser) throws IOException {
        List<TripleKeyFrame> olist = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "k":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            parser.parseKeyFrame(reader, type, olist);
                        } else {
                            // A static value is read as x, y and a third number that is skipped.
                            // Scale is divided by 100, so [50,50,100] gives x 0.5 and y 0.5.
                            // Position goes through the shared position parser's passThrough, and
                            // anchor values are kept unchanged.
                            Triple value = new Triple();
                            value.x = (float) reader.nextDouble();
                            value.y = (float) reader.nextDouble();
                            reader.skipValue();
                            if ("s".equals(type)) {
                                value.x = value.x / 100;
                                value.y = value.y / 100;
                            } else if ("p".equals(type)) {
                                value.x = PositionKeyFrameParser.INSTANCE.passThrough(value.x);
                                value.y = PositionKeyFrameParser.INSTANCE.passThrough(value.y);
                            }
                            TripleKeyFrame keyFrame = new TripleKeyFrame(type, value, value);
                            // The static keyframe has the same start and end value and lasts until
                            // the template's end frame.
                            keyFrame.setEndFrame(template.getEndFrame());
                            olist.add(keyFrame);
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        // Copies the items into a List<AbsKeyFrame>, because a List<TripleKeyFrame> cannot be
        // returned where a List<AbsKeyFrame> is expected.
        List<AbsKeyFrame> list = new ArrayList<>();
        for (TripleKeyFrame keyFrame : olist) {
            list.add(keyFrame);
        }
        return list;
    }

    /**
     * Looks through every shape group's "it" items for rectangles, whose type is "rc", and keeps
     * the size found in their "s.k".
     */
    private static void parseShapes(JsonReader reader, TemplateLayer layer) throws IOException {
        reader.beginArray();
        float width = 0;
        float height = 0;
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "it":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            boolean rect = false;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "ty":
                                        // The flag applies only to later keys in the same item, so
                                        // a rectangle's "ty" must come before its "s"; otherwise
                                        // its size is skipped.
                                        rect = "rc".equals(reader.nextString());
                                        break;
                                    case "s":
                                        if (rect) {
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                switch (reader.nextName()) {
                                                    case "k":
                                                        reader.beginArray();
                                                        // Only the first two numbers of "k" are read, and
                                                        // endArray then requires the array to end there.
                                                        width = (float) reader.nextDouble();
                                                        height = (float) reader.nextDouble();
                                                        reader.endArray();
                                                        break;
                                                    default:
                                                        reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                        } else {
                                            reader.skipValue();
                                        }
                                        break;
                                    default:
                                        reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.endArray();
        // The last rectangle found sets both the layer size and the shape size. If no rectangle is
        // found, all four are set to 0, which replaces any "w"/"h" read earlier for this layer.
        layer.setWidth(width);
        layer.setHeight(height);
        layer.setShapeWidth(width);
        layer.setShapeHeight(height);
    }

    /**
     * For each layer with type 2 and a non-empty refId, copies the matching asset's width and
     * height into the layer and shape sizes. A refId with no matching asset leaves the layer
     * unchanged.
     */
    private static void resolveLayerSizes(Template template) {
        Map<String, TemplateAssets> assetsMap = template.getAssetsMap();
        for (TemplateLayer layer : template.getLayers()) {
            if (2 == layer.getType()) {
                String refId = layer.getRefId();
                if (!TextUtils.isEmpty(refId)) {
                    TemplateAssets assets = assetsMap.get(refId);
                    if (assets != null) {
                        layer.setWidth(assets.getWidth());
                        layer.setHeight(assets.getHeight());
                        layer.setShapeWidth(assets.getWidth());
                        layer.setShapeHeight(assets.getHeight());
                    }
                }
            }
        }
    }

    /**
     * Follows the path t.d.k[].s to reach the text style. Entries in k that are not objects are
     * skipped. When there are several keyframe objects, each one's fields overwrite the previous
     * values, so the last object wins for any field it contains.
     */
    private static TemplateText parseText(JsonReader reader) throws IOException {
        TemplateText text = new TemplateText();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "d":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "k":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    switch (reader.peek()) {
                                        case BEGIN_OBJECT:
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                switch (reader.nextName()) {
                                                    case "s":
                                                        reader.beginObject();
                                                        while (reader.hasNext()) {
                                                            switch (reader.nextName()) {
                                                                case "f":
                                                                    text.setFontName(reader.nextString());
                                                                    break;
                                                                case "t":
                                                                    text.setTextContent(reader.nextString());
                                                                    break;
                                                                case "sc":
                                                                    reader.beginArray();
                                                                    // Reads exactly three numbers as the color
                                                                    // components; endArray then requires the array to
                                                                    // end, so a color with a fourth value makes parsing
                                                                    // fail.
                                                                    text.setStrokeColor(
                                                                            (float) reader.nextDouble(),
                                                                            (float) reader.nextDouble(),
                                                                            (float) reader.nextDouble());
                                                                    reader.endArray();
                                                                    break;
                                                                case "fc":
                                                                    reader.beginArray();
                                                                    text.setFillColor(
                                                                            (float) reader.nextDouble(),
                                                                            (float) reader.nextDouble(),
                                                                            (float) reader.nextDouble());
                                                                    reader.endArray();
                                                                    break;
                                                                case "s":
                                                                    // This inner "s" is the text size; it is a different
                                                                    // key from the outer "s" that holds this style
                                                                    // object.
                                                                    text.setTextSize((float) reader.nextDouble());
                                                                    break;
                                                                case "sw":
                                                                    text.setStrokeWidth((float) reader.nextDouble());
                                                                    break;
                                                                case "tr":
                                                                    text.setLetterSpacing((float) reader.nextDouble());
                                                                    break;
                                                                case "lh":
                                                                    text.setLineSpacing((float) reader.nextDouble());
                                                                    break;
                                                                default:
                                                                    reader.skipValue();
                                                            }
                                                        }
                                                        reader.endObject();
                                                        break;
                                                    default:
                                                        reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                            break;
                                        default:
                                            reader.skipValue();
                                    }
                                }
                                reader.endArray();
                                break;
                            default:
                                reader.skipValue();
                        }
                    }
                    reader.endObject();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return text;
    }

    /**
     * Starts at (startX, startY) and ends at (endX, endY). The curve is cubic only when both
     * control points are given and at least one is away from the origin.
     */
    public static Path buildPath(float startX, float startY, float endX, float endY, PointF cp1, PointF cp2) {
        Path path = new Path();
        path.moveTo(startX, startY);
        // PointF.length() is the distance from (0,0). With cp1 = (0,0) and cp2 = (0,0), the path
        // is a straight line. With cp1 = (0,0) and cp2 = (0.5,1), it becomes a cubic curve.
        if (cp1 == null || cp2 == null || (cp1.length() == 0 && cp2.length() == 0)) {
            path.lineTo(endX, endY);
        } else {
            path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, endX, endY);
        }
        return path;
    }
}
