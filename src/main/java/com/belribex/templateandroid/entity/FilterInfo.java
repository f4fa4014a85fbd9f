/*
 * Describes a filter preset: an id, a list index, a name, a LUT image with its intensity, a blend
 * image with its mode and intensity, aberration and vignette amounts, and a free flag. It passes
 * between Android components as a Parcelable, rebuilt through CREATOR, and can also be
 * Java-serialized. All setters store values as given, without checks.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 滤镜信息
 */
public class FilterInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = 7634140673413331630L;

    /**
     * id and index are separate values; nothing here ties the list index to the id.
     */
    private int id;
    private int index;
    private String name;
    private String lutImage;
    private float lutIntensity;
    private String blendImage;
    private String blendMode;
    private float blendIntensity;
    private float aberration;
    private float vignette;
    private boolean free;

    /**
     * Leaves every field at its Java default: null strings, zero numbers and free set to false.
     */
    public FilterInfo() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. A new field must go into both
     * methods at the same position, or every later value is read into the wrong field.
     */
    protected FilterInfo(Parcel in) {
        id = in.readInt();
        index = in.readInt();
        name = in.readString();
        lutImage = in.readString();
        lutIntensity = in.readFloat();
        blendImage = in.readString();
        blendMode = in.readString();
        blendIntensity = in.readFloat();
        aberration = in.readFloat();
        vignette = in.readFloat();
        // Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        free = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeString(lutImage);
        dest.writeFloat(lutIntensity);
        dest.writeString(blendImage);
        dest.writeString(blendMode);
        dest.writeFloat(blendIntensity);
        dest.writeFloat(aberration);
        dest.writeFloat(vignette);
        // The flag is written as a single byte, 1 for true and 0 for false, which the Parcel
        // constructor turns back into a boolean.
        dest.writeByte((byte) (free ? 1 : 0));
    }

    /**
     * The Parcelable mechanism finds this public static field; createFromParcel delegates to the
     * Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<FilterInfo> CREATOR = new Parcelable.Creator<FilterInfo>() {
        @Override
        public FilterInfo createFromParcel(Parcel in) {
            return new FilterInfo(in);
        }

        @Override
        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLutImage() {
        return lutImage;
    }

    public void setLutImage(String lutImage) {
        this.lutImage = lutImage;
    }

    public float getLutIntensity() {
        return lutIntensity;
    }

    public void setLutIntensity(float lutIntensity) {
        this.lutIntensity = lutIntensity;
    }

    public String getBlendImage() {
        return blendImage;
    }

    public void setBlendImage(String blendImage) {
        this.blendImage = blendImage;
    }

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
    }

    public float getBlendIntensity() {
        return blendIntensity;
    }

    public void setBlendIntensity(float blendIntensity) {
        this.blendIntensity = blendIntensity;
    }

    public float getAberration() {
        return aberration;
    }

    public void setAberration(float aberration) {
        this.aberration = aberration;
    }

    public float getVignette() {
        return vignette;
    }

    public void setVignette(float vignette) {
        this.vignette = vignette;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    @Override
    public String toString() {
        // Lists all eleven instance fields in declaration order.
        return "FilterInfo{" +
                "id=" + id +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", lutImage='" + lutImage + '\'' +
                ", lutIntensity=" + lutIntensity +
                ", blendImage='" + blendImage + '\'' +
                ", blendMode='" + blendMode + '\'' +
                ", blendIntensity=" + blendIntensity +
                ", aberration=" + aberration +
                ", vignette=" + vignette +
                ", free=" + free +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }
}
