package com.belribex.template;

import java.util.ArrayList;

/**
 * A box in a node tree: offset and size set by its owner, a size measured against the space its
 * parent gives, a position laid out from its parent's, and named elements linking it to others.
 */
public class Node {
    Node parent;
    private final ArrayList<NodeElement> elements = new ArrayList<>();
    private int offsetX;
    private int offsetY;
    private int sizeX;
    private int sizeY;
    private int width;
    private int height;
    private int layoutLeft;
    private int layoutTop;
    private int layoutWidth;
    private int layoutHeight;

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getSizeX() {
        return sizeX;
    }

    public void setSizeX(int sizeX) {
        this.sizeX = sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public void setSizeY(int sizeY) {
        this.sizeY = sizeY;
    }

    public ArrayList<NodeElement> getElements() {
        return elements;
    }

    /** The element with this key, or null. */
    public NodeElement getElement(String key) {
        for (NodeElement element : elements) {
            if (element.key.equals(key)) {
                return element;
            }
        }
        return null;
    }

    /** Clears position and size and detaches every element. */
    public void reset() {
        offsetX = offsetY = sizeX = sizeY = 0;
        width = height = 0;
        for (NodeElement element : elements) {
            element.attach(null, 0, NodeElement.Flags.DEFAULT, 0);
        }
    }

    /** Takes the set size, within the given space; an unset size fills it. */
    public void measure(int maxWidth, int maxHeight) {
        width = sizeX > 0 ? Math.min(sizeX, maxWidth) : maxWidth;
        height = sizeY > 0 ? Math.min(sizeY, maxHeight) : maxHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Places the measured box at its offset from the parent's laid-out position. */
    public void layout() {
        layoutLeft = (parent != null ? parent.layoutLeft : 0) + offsetX;
        layoutTop = (parent != null ? parent.layoutTop : 0) + offsetY;
        layoutWidth = width;
        layoutHeight = height;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public void draw(RenderTarget renderTarget) {
        renderTarget.drawRect(layoutLeft, layoutTop, layoutWidth, layoutHeight);
    }
}
