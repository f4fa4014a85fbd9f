/*
 * Holds the top-level description of an animation template: canvas size, frame rate, a floored
 * start and end frame range, and collections of assets keyed by string, fonts and layers. The
 * three collection getters create empty containers on first access, so a parser can fill them by
 * adding to the returned map or list without calling a setter first. toString renders the fields
 * as a JSON-like string, printing each nested collection through its own toString.
 */
package com.belribex.templateparser.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Template {
    private String version;
    private float frameRate;
    private float startFrame;
    private float endFrame;
    private int width;
    private int height;
    private String name;
    private int ddd;
    private Map<String, TemplateAssets> mAssetsMap;
    private List<TemplateFont> mFonts;
    private List<TemplateLayer> mLayers;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(float startFrame) {
        // Floors the frame so the range starts on a whole frame, e.g. 12.7 is stored as 12.0 and
        // -0.5 as -1.0.
        this.startFrame = (float) Math.floor(startFrame);
    }

    public float getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(float endFrame) {
        // Floored the same way as the start frame, so 89.9 becomes 89.0.
        this.endFrame = (float) Math.floor(endFrame);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDDD() {
        return ddd;
    }

    public void setDDD(int ddd) {
        this.ddd = ddd;
    }

    /**
     * There is no setter for the assets map, so this lazy getter is the only way to obtain it. The
     * returned map is the stored instance, so entries put into it belong to this template.
     */
    public Map<String, TemplateAssets> getAssetsMap() {
        if (this.mAssetsMap == null) {
            this.mAssetsMap = new HashMap<>();
        }
        return this.mAssetsMap;
    }

    /**
     * Returns the stored list itself, creating an empty one if none is held. setFonts replaces it,
     * even with null, and the next call here turns null back into an empty list.
     */
    public List<TemplateFont> getFonts() {
        if (this.mFonts == null) {
            this.mFonts = new ArrayList<>();
        }
        return this.mFonts;
    }

    public void setFonts(List<TemplateFont> fonts) {
        this.mFonts = fonts;
    }

    public List<TemplateLayer> getLayers() {
        if (this.mLayers == null) {
            this.mLayers = new ArrayList<>();
        }
        return this.mLayers;
    }

    public void setLayers(List<TemplateLayer> layers) {
        this.mLayers = layers;
    }

    /**
     * Collections that were never accessed or set print as null here, because toString reads the
     * fields directly rather than through the lazy getters.
     */
    @Override
    public String toString() {
        return "{\"version\":\"" + this.version + "\",\"frameRate\":" + this.frameRate + ",\"startFrame\":" + this.startFrame + ",\"endFrame\":" + this.endFrame + ",\"width\":" + this.width + ",\"height\":" + this.height + ",\"name\":\"" + this.name + "\",\"ddd\":" + this.ddd + ",\"mAssetsMap\":" + this.mAssetsMap + ",\"mFonts\":" + this.mFonts + ",\"mLayers\":" + this.mLayers + "}";
    }
}
