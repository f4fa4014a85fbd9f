package com.belribex.templateandroid.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The home screen's recommended templates: the first page of the recommended category.
 */
public class TemplateRecBean implements IBean, Serializable {
    private static final long serialVersionUID = 1L;

    private String categoryId;
    private List<TemplateBean> templateList;

    public String getCategoryId() {
        return categoryId;
    }

    public List<TemplateBean> getTemplateList() {
        return templateList;
    }
}
