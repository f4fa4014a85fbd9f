/*
 * Static helpers for a template editor. Keyframe sampling turns a template layer into a preview
 * Transform, or into single opacity and scale values. fillLayerMatrix builds the 3x3 matrix that
 * places a bound image or video frame inside its layer. Sampling in buildTransform writes the
 * layer's current scale, rotation and position back onto the TemplateLayer, and the reset methods
 * write start values there too, so later calls start from whatever was left on the layer. The
 * remaining helpers read and write JSON files through Gson and FileUtils: drafts, the recent-files
 * list, and a resource map whose counts decide which cached files cleanResDirs keeps.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.DraftsData;
import com.belribex.templateandroid.entity.ResMapBean;
import com.belribex.templateandroid.entity.Transform;
import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateLayer;
import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.AbsKeyFrame;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class TemplateUtils {

    /**
     * Both ends are inclusive: for a layer spanning frames 10 to 20, progress 10 and progress 20
     * both include it. Layers keep the template's order.
     */
    public static List<TemplateLayer> getVisibleLayers(Template template, float progress) {
        List<TemplateLayer> list = new ArrayList<>();
        for (TemplateLayer layer : template.getLayers()) {
            if (progress >= layer.getStartFrame() && progress <= layer.getEndFrame()) {
                list.add(layer);
            }
        }
        return list;
    }

    /**
     * The smaller of the two ratios fits the whole template inside the preview; a 1080x1920
     * template in a 540x1080 preview gets min(0.5, 0.5625) = 0.5.
     */
    public static Transform buildTransform(Template template, TemplateLayer layer, float renderAtFrame, float previewW,
            float previewH) {
        Transform transform = new Transform();

        float templateWidth = template.getWidth();
        float templateHeight = template.getHeight();
        float scale = Math.min(previewW / templateWidth, previewH / templateHeight);
        // The frame is truncated to an int to choose keyframes, but each value below is sampled at
        // the float frame.
        List<AbsKeyFrame> collectKeyFrames = layer.collectKeyFramesBefore((int) renderAtFrame);
        // With no keyframe list, the Transform is returned as freshly constructed and the layer's
        // stored values are untouched.
        if (collectKeyFrames == null) {
            return transform;
        }
        for (AbsKeyFrame keyFrame : collectKeyFrames) {
            if (keyFrame == null) {
                continue;
            }
            // Each keyframe is sampled at no later than its own end frame, so a finished keyframe
            // holds its last value; later keyframes of the same name in the list overwrite earlier
            // ones.
            if ("s".equals(keyFrame.getName())) {
                layer.setCurrentScale((Triple) keyFrame.getValue(
                        Math.min(renderAtFrame, keyFrame.getEndFrame())));
            }
            if ("r".equals(keyFrame.getName())) {
                layer.setCurrentRotation((Float) keyFrame.getValue(
                        Math.min(renderAtFrame, keyFrame.getEndFrame())));
            }
            if ("p".equals(keyFrame.getName())) {
                layer.setCurrentPosition((Triple) keyFrame.getValue(
                        Math.min(renderAtFrame, keyFrame.getEndFrame())));
            }
        }
        // A layer with no s, r or p keyframe here keeps the values an earlier call or reset stored
        // on it.
        transform.setScaleX(layer.getCurrentScale().x * scale);
        transform.setScaleY(layer.getCurrentScale().y * scale);
        transform.setRotation(layer.getCurrentRotation());
        float x = layer.getCurrentPosition().x;
        float y = layer.getCurrentPosition().y;
        // Positions are template pixels from the top-left; subtracting half the template size
        // makes them relative to the centre, so at scale 0.5 a layer at (540, 960) in a 1080x1920
        // template gets a translation of (0, 0).
        transform.setTransX((x - templateWidth / 2.0f) * scale);
        transform.setTransY((y - templateHeight / 2.0f) * scale);

        return transform;
    }

    /**
     * Maps the layer's unit coordinates to picture coordinates, so the image covers the layer like
     * a centre-crop and follows the user's move and zoom relative to the initial transform. Take a
     * 200x100 layer at initial scale 1, an untouched user transform and a 400x400 image: fitScale
     * is 0.5, aspectInit is 2, the translation is (-1, -0.5) and both user scales are 0.5. Corners
     * (0, 0) and (1, 1) then land on (0, 0.25) and (1, 0.75), the middle half of the image.
     */
    public static void fillLayerMatrix(Matrix matrix,
            float[] matrixValue,
            Template template,
            int previewW,
            int previewH,
            BindLayerData bindLayerData,
            LayerTexture layerTexture,
            boolean isVideo) {

        float templateWidth = template.getWidth();
        float templateHeight = template.getHeight();

        // Scale template size to preview size
        float scale = Math.min(previewW / templateWidth, previewH / templateHeight);

        Bitmap bitmap = layerTexture.bitmapHolder.bitmap;

        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();

        Transform initTransform = bindLayerData.getInitTransform();
        float initScaleX = initTransform.getScaleX();
        float initScaleY = initTransform.getScaleY();
        float initTransX = initTransform.getTransX();
        float initTransY = initTransform.getTransY();

        float initLayerWidth = bindLayerData.getLayerWidth() * initScaleX;
        float initLayerHeight = bindLayerData.getLayerHeight() * initScaleY;

        Transform userTransform = bindLayerData.getUserTransform();
        float transScaleX = userTransform.getScaleX();
        float transScaleY = userTransform.getScaleY();
        float transTransX = userTransform.getTransX();
        float transTransY = userTransform.getTransY();

        // The larger ratio makes the image fill both sides of the layer and crops the other
        // direction.
        float fitScale = Math.max(initLayerWidth / imageWidth, initLayerHeight / imageHeight);

        float aspectInit = initLayerWidth / initLayerHeight;

        // The user's offset from the initial position is measured in layer sizes. The x part is
        // widened by the aspect ratio to match the x scaling by aspectInit below.
        float translateX =
                -((initLayerWidth / 2.0f + (transTransX - initTransX)) / initLayerWidth * aspectInit);

        float translateY = -((initLayerHeight / 2.0f + (transTransY - initTransY)) / initLayerHeight);

        float userScaleX = imageWidth / initLayerWidth * aspectInit * (transScaleX / initScaleX * fitScale);

        float userScaleY = imageHeight / initLayerHeight * (transScaleY / initScaleY * fitScale);

        // The values are inverted because the matrix maps layer coordinates into the image: an
        // image the user enlarged needs a smaller span of it sampled.
        userScaleX = 1.0f / userScaleX;
        userScaleY = 1.0f / userScaleY;

        matrix.reset();

        // A rotated video is first turned back about the picture centre; the rotation is reapplied
        // about the origin after scaling.
        if (isVideo) {
            matrix.postRotate(-bindLayerData.getVideoRotation(), 0.5f, 0.5f);
        }

        matrix.postScale(aspectInit, 1.0f);
        if (isVideo) {
            matrix.postTranslate(-aspectInit - translateX, -1.0f - translateY);
        } else {
            matrix.postTranslate(translateX, translateY);
        }

        matrix.postScale(userScaleX, userScaleY);

        if (isVideo) {
            matrix.postRotate(bindLayerData.getVideoRotation(), 0f, 0f);
        }
        // Centred on 0 so far; the shader samples 0..1, so the layer's centre goes to the
        // picture's centre (0.5, 0.5).
        matrix.postTranslate(0.5f, 0.5f);

        matrix.getValues(matrixValue);
    }

    /**
     * Starts from the opacity stored on the layer, and each started o keyframe overwrites it, so
     * the last one in the list wins. Unlike buildTransform, the value is sampled at the raw frame
     * rather than clamped to the keyframe's end, and nothing is written back to the layer.
     */
    public static float getOpacityAtFrame(TemplateLayer templateLayer, float frame) {
        float value = templateLayer.getCurrentOpacity();
        List<AbsKeyFrame> keyFrames = templateLayer.collectKeyFramesBefore((int) frame);
        if (keyFrames == null) {
            return value;
        }
        for (AbsKeyFrame keyFrame : keyFrames) {
            if (keyFrame == null) {
                continue;
            }
            if ("o".equals(keyFrame.getName())) {
                if (frame < keyFrame.getStartFrame()) {
                    continue;
                }
                value = (Float) keyFrame.getValue(frame);
            }
        }
        return value;
    }

    /**
     * Sets the layer's opacity to the start value of the first o keyframe in its full keyframe
     * list; with no o keyframe, the stored opacity stays.
     */
    public static void resetOpacity(TemplateLayer templateLayer) {
        List<AbsKeyFrame> keyFrames = templateLayer.getTemplateKeyFrame().getKeyFrames();
        boolean isFind = false;
        for (AbsKeyFrame keyFrame : keyFrames) {
            if (isFind) {
                break;
            }
            switch (keyFrame.getName()) {
                // Falls into default's break, which only leaves the switch; the isFind check ends
                // the loop on the next pass.
                case "o":
                    isFind = true;
                    templateLayer.setCurrentOpacity((Float) keyFrame.getStartValue());
                default:
                    break;
            }
        }
    }

    /**
     * Same sampling as getOpacityAtFrame, applied to x of the s keyframes and defaulting to the
     * layer's stored scale.x.
     */
    public static float getScaleXAtFrame(TemplateLayer templateLayer, float frame) {
        float value = templateLayer.getCurrentScale().x;
        List<AbsKeyFrame> keyFrames = templateLayer.collectKeyFramesBefore((int) frame);
        if (keyFrames == null) {
            return value;
        }
        for (AbsKeyFrame keyFrame : keyFrames) {
            if (keyFrame == null) {
                continue;
            }
            if ("s".equals(keyFrame.getName())) {
                if (frame < keyFrame.getStartFrame()) {
                    continue;
                }
                value = ((Triple) keyFrame.getValue(frame)).x;
            }
        }
        return value;
    }

    /**
     * Returns {x, y} from the last started s keyframe, or the layer's stored scale when none has
     * started.
     */
    public static float[] getScaleAtFrame(TemplateLayer templateLayer, float frame) {
        float[] value = new float[] { templateLayer.getCurrentScale().x, templateLayer.getCurrentScale().y };
        List<AbsKeyFrame> keyFrames = templateLayer.collectKeyFramesBefore((int) frame);
        if (keyFrames == null) {
            return value;
        }
        for (AbsKeyFrame keyFrame : keyFrames) {
            if (keyFrame == null) {
                continue;
            }
            if ("s".equals(keyFrame.getName())) {
                if (frame < keyFrame.getStartFrame()) {
                    continue;
                }
                value[0] = ((Triple) keyFrame.getValue(frame)).x;
                value[1] = ((Triple) keyFrame.getValue(frame)).y;
            }
        }
        return value;
    }

    /**
     * Scale counterpart of resetOpacity: the first s keyframe's start value becomes the current
     * scale.
     */
    public static void resetScale(TemplateLayer templateLayer) {
        List<AbsKeyFrame> keyFrames = templateLayer.getTemplateKeyFrame().getKeyFrames();
        boolean isFind = false;
        for (AbsKeyFrame keyFrame : keyFrames) {
            if (isFind) {
                break;
            }
            switch (keyFrame.getName()) {
                case "s":
                    // Only use first s.
                    isFind = true;
                    templateLayer.setCurrentScale((Triple) keyFrame.getStartValue());
                default:
                    break;
            }
        }
    }

    public static void saveDrafts(DraftsData draftsData, String path) {
        File file = new File(path);
        String parentFolder = file.getParentFile().getName();
        FileUtils.writeJson(draftsData, path, parentFolder);
    }

    /**
     * Returns null for a null path, a missing file, or JSON that Gson rejects; parse errors are
     * printed, not thrown.
     */
    public static DraftsData loadDrafts(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        try {
            Gson jsonParser = new Gson();
            String name = file.getAbsolutePath();
            String parentFolderName = file.getParentFile().getName();
            return jsonParser.fromJson(FileUtils.readText(name), DraftsData.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A non-empty reference id identifies the binding; a null or empty one falls back to the layer
     * name.
     */
    public static String getBindKey(BindLayerData bindLayerData) {
        if (TextUtils.isEmpty(bindLayerData.getRefId())) {
            return bindLayerData.getLayerName();
        }
        return bindLayerData.getRefId();
    }

    /**
     * Keeps a JSON array of draft paths with the newest first. A path already listed keeps its
     * place: adding B to [A, B] leaves [A, B], while adding C gives [C, A, B]. An unreadable list
     * is replaced by one holding only the new path.
     */
    public static void addRecentFile(Context context, String drafts) {
        String recentFilesPath = PathUtils.getRecentFilesPath(context);
        File recentFile = new File(recentFilesPath);

        ArrayList<String> pathList = null;

        if (recentFile.exists()) {
            try {
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                Gson jsonParser = new Gson();
                String name = recentFile.getAbsolutePath();
                String parentFolderName = recentFile.getParentFile().getName();
                pathList = jsonParser.fromJson(FileUtils.readText(name), type);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        if (pathList == null) {
            pathList = new ArrayList<>();
        }

        if (!pathList.contains(drafts)) {
            pathList.add(0, drafts);
        }

        File file = new File(recentFilesPath);
        String parentFolder = file.getParentFile().getName();

        FileUtils.writeJson(pathList, file.getAbsolutePath(), parentFolder);
    }

    /**
     * Reads the list addRecentFile keeps and drops empty entries and paths whose file no longer
     * exists. The file is rewritten only when something was dropped. A missing or unreadable file
     * yields an empty list, never null.
     */
    public static ArrayList<String> getLocalVideoPaths(Context context) {
        String recentFilesPath = PathUtils.getRecentFilesPath(context);
        File recentFile = new File(recentFilesPath);

        ArrayList<String> pathList = null;

        if (recentFile.exists()) {
            try {
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                Gson jsonParser = new Gson();
                String name = recentFile.getAbsolutePath();
                String parentFolderName = recentFile.getParentFile().getName();
                pathList = jsonParser.fromJson(FileUtils.readText(name), type);
                if (pathList != null) {
                    boolean save = false;
                    // Entries are removed through the iterator, since removing from the list
                    // inside a for-each would throw ConcurrentModificationException.
                    Iterator<String> i = pathList.iterator();
                    while (i.hasNext()) {
                        String s = i.next();
                        if (TextUtils.isEmpty(s)) {
                            i.remove();
                            save = true;
                            continue;
                        }
                        File file = new File(s);
                        if (!file.exists()) {
                            i.remove();
                            save = true;
                        }
                    }
                    if (save) {
                        FileUtils.writeJson(pathList, recentFile.getAbsolutePath(),
                                recentFile.getParentFile().getName());
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        if (pathList == null) {
            pathList = new ArrayList<>();
        }

        return pathList;
    }

    /**
     * Returns null both for a missing file and for one that cannot be parsed; cleanResDirs tells
     * the two apart by checking whether the file exists.
     */
    public static ResMapBean loadResMap(Context context) {
        String resMapPath = PathUtils.getResMapPath(context);
        File resMapFile = new File(resMapPath);

        if (!resMapFile.exists()) {
            return null;
        }

        try {
            Gson jsonParser = new Gson();
            String name = resMapFile.getAbsolutePath();
            String parentFolderName = resMapFile.getParentFile().getName();
            return jsonParser.fromJson(FileUtils.readText(name), ResMapBean.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void saveResMap(ResMapBean resMapBean, String saveFilePath) {
        File resMapFile = new File(saveFilePath);
        FileUtils.writeJson(resMapBean, saveFilePath, resMapFile.getParentFile().getName());
    }

    public static String VIDEO_SUFFIX = "_video";
    public static String FRAME_SUFFIX = "_frame";
    public static String TEXT_SUFFIX = "_text";
    public static String IMAGE_SUFFIX = "_image";

    /**
     * Empties the sticker and video directories outright, then trims the template, music and font
     * directories to the files the res map still counts as used.
     */
    public static void cleanResDirs(Context context) {
        clearDir(PathUtils.getStickerDirPath(context), null);
        clearDir(PathUtils.getVideoDirPath(context), null);
        ResMapBean resMap = TemplateUtils.loadResMap(context);
        if (resMap == null) {
            // A res map that exists but cannot be read keeps the template, music and font files.
            if (new File(PathUtils.getResMapPath(context)).exists()) {
                return;
            }
            // When no res map file exists, a new ResMapBean supplies the maps, so only what it
            // holds on creation is kept.
            resMap = new ResMapBean();
        }
        clearDir(PathUtils.getTemplateDirPath(context), resMap.getTemplateMap());
        clearDir(PathUtils.getMusicDirPath(context), resMap.getMusicMap());
        clearDir(PathUtils.getFontDirPath(context), resMap.getFontMap());
    }

    /**
     * Deletes the directory's direct entries whose name does not map to a count above zero. With
     * {a.mp3: 2, b.mp3: 0}, a.mp3 stays, while b.mp3 and any unlisted name are deleted.
     * File.delete removes a subdirectory only when it is empty.
     */
    private static void clearDir(String dirPath, HashMap<String, Integer> map) {
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            return;
        }
        if (!dirFile.isDirectory()) {
            return;
        }
        File[] files = dirFile.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file != null && file.exists()) {
                String name = file.getName();
                // Keep only files that are still referenced; a null map deletes everything.
                if (map != null && map.get(name) != null && map.get(name) > 0) {
                    continue;
                }
                file.delete();
            }
        }
    }
}
