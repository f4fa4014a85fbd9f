package com.belribex.templateandroid.entity;

/**
 * Whether a template can still be used: enable "1".
 */
public class TemplateStatusBean {
    private String enable;

    public String getEnable() {
        return enable;
    }
}
