/*
 * Holds a layer's translation, scale and rotation as five independent floats, each with a getter
 * and setter. It is Serializable so that drafts can store it, and it declares no serialVersionUID,
 * so the serialization id is computed from the class shape.
 */
package com.belribex.templateandroid.entity;

import java.io.Serializable;

/**
 * Translation, scale and rotation of a bind layer; saved with BindLayerData in drafts.
 */
public class Transform implements Serializable {
    private float transX;
    private float transY;
    /**
     * Both scales start at 0 on a new Transform, not 1, so callers must set them before use.
     */
    private float scaleX;
    private float scaleY;
    private float rotation;

    public float getTransX() {
        return transX;
    }

    public void setTransX(float transX) {
        this.transX = transX;
    }

    public float getTransY() {
        return transY;
    }

    public void setTransY(float transY) {
        this.transY = transY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
