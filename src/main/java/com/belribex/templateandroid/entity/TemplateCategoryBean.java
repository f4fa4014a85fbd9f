/*
 * A serializable holder for a category's id, name and preview, with a getter and setter for each.
 * serialVersionUID is pinned so that stored instances stay readable as long as the fields stay
 * compatible.
 */
package com.belribex.templateandroid.entity;

import java.io.Serializable;

/**
 * A template category of the home screen.
 */
public class TemplateCategoryBean implements IBean, Serializable {
    private static final long serialVersionUID = 1L;

    private String categoryId;
    private String categoryName;
    private String preview;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Returned as stored; no check that it is set.
     */
    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
