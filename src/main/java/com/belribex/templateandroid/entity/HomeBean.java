/*
 * Groups one TemplateRecBean and a list of TemplateCategoryBean. It is Serializable, so both
 * nested types must also be serializable for an instance with those fields set to be written.
 */
package com.belribex.templateandroid.entity;

import java.io.Serializable;
import java.util.List;

public class HomeBean implements IBean, Serializable {
    private static final long serialVersionUID = 2857696974213836758L;
    private TemplateRecBean recList;
    private List<TemplateCategoryBean> categoryList;

    public TemplateRecBean getRecList() {
        return recList;
    }

    public void setRecList(TemplateRecBean recList) {
        this.recList = recList;
    }

    public List<TemplateCategoryBean> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<TemplateCategoryBean> categoryList) {
        this.categoryList = categoryList;
    }

    /**
     * Uses the nested objects' own toString output, and a null field prints as null.
     */
    @Override
    public String toString() {
        return "HomeBean{" +
                "recList=" + recList +
                ", categoryList=" + categoryList +
                '}';
    }
}
