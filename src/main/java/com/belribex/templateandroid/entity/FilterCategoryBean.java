/*
 * A plain holder that pairs a category's id and name with its list of FilterBean entries; every
 * field has a getter and a setter, and no field is checked or copied.
 */
package com.belribex.templateandroid.entity;

import java.util.List;

/**
 * A filter category and its filters.
 */
public class FilterCategoryBean {
    private String categoryId;
    private String categoryName;
    private List<FilterBean> filterList;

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

    public List<FilterBean> getFilterList() {
        return filterList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getFilterList.
     */
    public void setFilterList(List<FilterBean> filterList) {
        this.filterList = filterList;
    }
}
