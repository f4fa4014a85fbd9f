package com.belribex.templateparser.model;

/**
 * Three floats: a position, anchor or scale value of a keyframe.
 */
public class Triple {
    public float x;
    public float y;
    public float z;

    public Triple() {
    }

    public Triple(byte unused) {
    }

    @Override
    public String toString() {
        return "Triple{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
