package com.belribex.templateandroid.entity;

/**
 * An entry of a template container's resource list: chunk type, chunk id and file name.
 */
public class TemplateResInfo {
    private int type;
    private int id;
    private String name;

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
