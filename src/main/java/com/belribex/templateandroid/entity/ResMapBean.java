package com.belribex.templateandroid.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds three string-to-integer maps, for templates, music and fonts, and is Serializable through
 * its HashMap fields.
 */
public class ResMapBean implements Serializable {
    private static final long serialVersionUID = -1495382134941607292L;
    private HashMap<String, Integer> templateMap;
    private HashMap<String, Integer> musicSet;
    private HashMap<String, Integer> fontSet;

    public HashMap<String, Integer> getTemplateMap() {
        return templateMap;
    }

    public void setTemplateMap(HashMap<String, Integer> templateMap) {
        this.templateMap = templateMap;
    }

    /**
     * The music and font accessors are named ...Map but read and write the musicSet and fontSet
     * fields. The setters keep the caller's map reference rather than copying it.
     */
    public HashMap<String, Integer> getMusicMap() {
        return musicSet;
    }

    public void setMusicMap(HashMap<String, Integer> musicSet) {
        this.musicSet = musicSet;
    }

    public HashMap<String, Integer> getFontMap() {
        return fontSet;
    }

    public void setFontMap(HashMap<String, Integer> fontSet) {
        this.fontSet = fontSet;
    }
}
