/*
 * Holds one entry of BeautyData's breasts array: two float arrays, a radius and an intensity. The
 * entry is parcelled through its own writeToParcel and CREATOR. Both directions use the same
 * order: dimension, circlePoint, radius, then intensity. No array length or value range is
 * checked.
 */
package com.belribex.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Breast implements Parcelable {
    /**
     * Arrays start null and radius and intensity start at 0, all of which parcel without error.
     */
    public Breast() {
    }

    /* 触点 */
    private float[] dimension;

    /* 圆点坐标 */
    private float[] circlePoint;

    /* 圆半径 */
    private float radius;

    /* 丰胸强度 */
    private float intensity;

    public float[] getDimension() {
        return dimension;
    }

    public void setDimension(float[] dimension) {
        this.dimension = dimension;
    }

    public float[] getCirclePoint() {
        return circlePoint;
    }

    public void setCirclePoint(float[] circlePoint) {
        this.circlePoint = circlePoint;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each array is length-prefixed, and null is written as -1, so a null array comes back as
        // null. The constructor must read in this exact order.
        dest.writeFloatArray(this.dimension);
        dest.writeFloatArray(this.circlePoint);
        dest.writeFloat(this.radius);
        dest.writeFloat(this.intensity);
    }

    protected Breast(Parcel in) {
        this.dimension = in.createFloatArray();
        this.circlePoint = in.createFloatArray();
        this.radius = in.readFloat();
        this.intensity = in.readFloat();
    }

    /**
     * BeautyData's createTypedArray uses this creator to rebuild each element.
     */
    public static final Creator<Breast> CREATOR = new Creator<Breast>() {
        @Override
        public Breast createFromParcel(Parcel source) {
            return new Breast(source);
        }

        @Override
        public Breast[] newArray(int size) {
            return new Breast[size];
        }
    };
}
