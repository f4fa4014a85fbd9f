/*
 * Bundles a template, its list of bound frames and a string-to-string text map into one
 * Serializable draft. Serializing it writes the frames and their layers, but their transient
 * bitmaps are left out and come back null. toString prints the template and the frames but not the
 * text map.
 */
package com.belribex.templateandroid.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 草稿数据
 */
public class DraftsData implements IBean, Serializable {
    private static final long serialVersionUID = -670008383250590665L;

    private TemplateBean templateBean;
    private List<BindFrameData> bindFrameList;
    private Map<String, String> textMap;

    public TemplateBean getTemplateBean() {
        return templateBean;
    }

    public void setTemplateBean(TemplateBean templateBean) {
        this.templateBean = templateBean;
    }

    public List<BindFrameData> getBindFrameList() {
        return bindFrameList;
    }

    public void setBindFrameList(List<BindFrameData> bindFrameList) {
        this.bindFrameList = bindFrameList;
    }

    public Map<String, String> getTextMap() {
        return textMap;
    }

    public void setTextMap(Map<String, String> textMap) {
        this.textMap = textMap;
    }

    @Override
    public String toString() {
        return "DraftsData{" +
                "templateBean=" + templateBean +
                ", bindFrameList=" + bindFrameList +
                '}';
    }
}
