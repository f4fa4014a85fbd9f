/*
 * Describes one layer of a template: identity fields such as index, type, name and reference id,
 * its size and frame range, an optional text description and a keyframe container. Besides the
 * parsed data it carries per-frame state (opacity, rotation, position and scale), which callers
 * store through the setters after evaluating keyframes. collectKeyFramesBefore selects the
 * keyframes of the container that have begun at a given frame. It reads the container set through
 * setTemplateKeyFrame, so that setter must be called first.
 */
package com.belribex.templateparser.model;

import com.belribex.templateparser.model.keyframe.AbsKeyFrame;

import java.util.ArrayList;
import java.util.List;

public class TemplateLayer {
    private int ddd;
    private int index;
    private int type;
    private String name;
    private String refId;
    /**
     * Starts at -1 rather than 0, so a layer whose parent was never set can be told apart from one
     * given parent 0.
     */
    private int parent = -1;
    private TemplateKeyFrame templateKeyFrame;
    private TemplateText templateText;
    private float width;
    private float height;
    private float startFrame;
    private float endFrame;
    /**
     * Result buffer reused by collectKeyFramesBefore and created on its first call.
     */
    private List<AbsKeyFrame> requireKeyFrames;
    private float shapeWidth;
    private float shapeHeight;
    private float currentOpacity;
    private float currentRotation;
    private Triple currentPosition;
    private Triple currentScale;
    /**
     * Starts at -1, like parent, until setGreenScreenIndex is called; toString does not include
     * it.
     */
    private int greenScreenIndex = -1;

    public int getDDD() {
        return this.ddd;
    }

    public void setDDD(int ddd) {
        this.ddd = ddd;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRefId() {
        return this.refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public int getParent() {
        return this.parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public TemplateKeyFrame getTemplateKeyFrame() {
        return this.templateKeyFrame;
    }

    public void setTemplateKeyFrame(TemplateKeyFrame templateKeyFrame) {
        this.templateKeyFrame = templateKeyFrame;
    }

    public TemplateText getTemplateText() {
        return this.templateText;
    }

    public void setTemplateText(TemplateText templateText) {
        this.templateText = templateText;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getStartFrame() {
        return this.startFrame;
    }

    public void setStartFrame(float startFrame) {
        this.startFrame = startFrame;
    }

    public float getEndFrame() {
        return this.endFrame;
    }

    public void setEndFrame(float endFrame) {
        this.endFrame = endFrame;
    }

    public float getShapeWidth() {
        return this.shapeWidth;
    }

    public void setShapeWidth(float shapeWidth) {
        this.shapeWidth = shapeWidth;
    }

    public float getShapeHeight() {
        return this.shapeHeight;
    }

    public void setShapeHeight(float shapeHeight) {
        this.shapeHeight = shapeHeight;
    }

    /**
     * Keeps the keyframes whose start frame is strictly below currentFrame, in container order.
     * With starts of 0, 10 and 20, frame 10 yields only the first, while frame 10.5 yields the
     * first two. The same list object is cleared and refilled on every call, so a list returned
     * earlier changes under the caller and must be copied if it has to outlive the next call. End
     * frames are not compared, so keyframes that have already finished are still included.
     */
    public final List<AbsKeyFrame> collectKeyFramesBefore(float currentFrame) {
        if (this.requireKeyFrames == null) {
            this.requireKeyFrames = new ArrayList<>();
        }
        // Clearing before the loop drops the previous call's results, which share this list.
        this.requireKeyFrames.clear();
        for (AbsKeyFrame keyFrame : this.templateKeyFrame.getKeyFrames()) {
            if (currentFrame > keyFrame.getStartFrame()) {
                this.requireKeyFrames.add(keyFrame);
            }
        }
        return this.requireKeyFrames;
    }

    public float getCurrentOpacity() {
        return this.currentOpacity;
    }

    public void setCurrentOpacity(float currentOpacity) {
        this.currentOpacity = currentOpacity;
    }

    public float getCurrentRotation() {
        return this.currentRotation;
    }

    public void setCurrentRotation(float currentRotation) {
        this.currentRotation = currentRotation;
    }

    public Triple getCurrentPosition() {
        return this.currentPosition;
    }

    public void setCurrentPosition(Triple position) {
        this.currentPosition = position;
    }

    public Triple getCurrentScale() {
        return this.currentScale;
    }

    public void setCurrentScale(Triple scale) {
        this.currentScale = scale;
    }

    public int getGreenScreenIndex() {
        return this.greenScreenIndex;
    }

    public void setGreenScreenIndex(int greenScreenIndex) {
        this.greenScreenIndex = greenScreenIndex;
    }

    /**
     * requireKeyFrames prints as null until collectKeyFramesBefore has run once; after that it
     * shows the result of the latest call.
     */
    @Override
    public String toString() {
        return "{\"ddd\":" + this.ddd + ",\"index\":" + this.index + ",\"type\":" + this.type + ",\"name\":\"" + this.name + "\",\"refId\":\"" + this.refId + "\",\"parent\":" + this.parent + ",\"templateKeyFrame\":" + this.templateKeyFrame + ",\"templateText\":" + this.templateText + ",\"width\":" + this.width + ",\"height\":" + this.height + ",\"startFrame\":" + this.startFrame + ",\"endFrame\":" + this.endFrame + ",\"shapeWidth\":" + this.shapeWidth + ",\"shapeHeight\":" + this.shapeHeight + ",\"requireKeyFrames\":" + this.requireKeyFrames + ",\"currentOpacity\":" + this.currentOpacity + ",\"currentRotation\":" + this.currentRotation + ",\"currentPosition\":" + this.currentPosition + ",\"currentScale\":" + this.currentScale + "}";
    }
}
