/*
 * Holds the text styling of a layer: size, font name, content, spacing, fill and stroke colors,
 * and stroke width. Each color lives in a three-element array allocated with the object. The
 * setters write components into that array and the getters return the array itself, so a caller
 * writing into a returned array changes the stored color.
 */
package com.belribex.templateparser.model;

import java.util.Arrays;

public class TemplateText {
    private float textSize;
    private String fontName;
    private String textContent;
    private float letterSpacing;
    private float lineSpacing;
    /**
     * Components are stored in r, g, b order at indices 0, 1 and 2, and each starts at 0.0.
     */
    private float[] fillColor = new float[3];
    private float[] strokeColor = new float[3];
    private float strokeWidth;

    public float getTextSize() {
        return this.textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getTextContent() {
        return this.textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public float[] getFillColor() {
        return this.fillColor;
    }

    /**
     * Overwrites the components in place instead of replacing the array, so arrays obtained
     * earlier from getFillColor see the new color.
     */
    public final void setFillColor(float r, float g, float b) {
        this.fillColor[0] = r;
        this.fillColor[1] = g;
        this.fillColor[2] = b;
    }

    public float[] getStrokeColor() {
        return this.strokeColor;
    }

    public final void setStrokeColor(float r, float g, float b) {
        this.strokeColor[0] = r;
        this.strokeColor[1] = g;
        this.strokeColor[2] = b;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Colors print via Arrays.toString, so a fill of 1, 0, 0 appears as [1.0, 0.0, 0.0].
     */
    @Override
    public String toString() {
        return "{\"textSize\":" + this.textSize + ",\"fontName\":\"" + this.fontName + "\",\"textContent\":\"" + this.textContent + "\",\"letterSpacing\":" + this.letterSpacing + ",\"lineSpacing\":" + this.lineSpacing + ",\"fillColor\":" + Arrays.toString(this.fillColor) + ",\"strokeColor\":" + Arrays.toString(this.strokeColor) + ",\"strokeWidth\":" + this.strokeWidth + "}";
    }
}
