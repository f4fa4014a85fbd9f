/*
 * Holds one asset entry's id, size and image location in mutable fields filled by setters. Only
 * id, width and height have getters, so the path and name are read back only through toString.
 */
package com.belribex.templateparser.model;

/**
 * An entry of the template's "assets" list; its size sizes the layers that refer to it.
 */
public class TemplateAssets {
    private String id;
    /**
     * Width and height stay 0 until set, as float fields do.
     */
    private float width;
    private float height;
    private String imagePath;
    private String imageName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public String toString() {
        return "TemplateAssets{id='" + id + "', width=" + width + ", height=" + height
                + ", imagePath='" + imagePath + "', imageName='" + imageName + "'}";
    }
}
