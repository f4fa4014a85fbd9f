/*
 * Keeps a float array and an android.graphics.Rect together and passes them through an Android
 * Parcel. The array goes first as a length-prefixed float array, then the Rect as a nested
 * Parcelable, and the Parcel constructor reads them back in that order.
 */
package com.belribex.entity;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class UV implements Parcelable {
    private float[] canvasWH;
    private Rect imgLTRB;

    public UV() {
        super();
    }

    public float[] getCanvasWH() {
        return canvasWH;
    }

    /**
     * The array is stored by reference and not copied, so later changes by the caller show up
     * here.
     */
    public void setCanvasWH(float[] canvasWH) {
        this.canvasWH = canvasWH;
    }

    public Rect getImgLTRB() {
        return imgLTRB;
    }

    public void setImgLTRB(Rect imgLTRB) {
        this.imgLTRB = imgLTRB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(this.canvasWH);
        // writeParcelable records the Rect's class name ahead of its data. A null Rect is written
        // as null, and readParcelable returns null for it.
        dest.writeParcelable(this.imgLTRB, flags);
    }

    protected UV(Parcel in) {
        this.canvasWH = in.createFloatArray();
        // Rect's class loader is passed so that the class name recorded by writeParcelable can be
        // resolved when reading.
        this.imgLTRB = in.readParcelable(Rect.class.getClassLoader());
    }

    public static final Creator<UV> CREATOR = new Creator<UV>() {
        @Override
        public UV createFromParcel(Parcel source) {
            return new UV(source);
        }

        @Override
        public UV[] newArray(int size) {
            return new UV[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints the elements, or "null" when the array is null.
        return "UV{" +
                "canvasWH=" + Arrays.toString(canvasWH) +
                ", imgLTRB=" + imgLTRB +
                '}';
    }
}
