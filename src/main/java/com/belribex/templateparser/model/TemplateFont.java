/*
 * Keeps a font entry's family, style, name and ascent, with setters only, so none of these can be
 * read back through this class's own members.
 */
package com.belribex.templateparser.model;

/**
 * An entry of the template's "fonts" list.
 */
public class TemplateFont {
    private String family;
    private String style;
    private String name;
    private float ascent;

    public void setFamily(String family) {
        this.family = family;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAscent(float ascent) {
        this.ascent = ascent;
    }
}
