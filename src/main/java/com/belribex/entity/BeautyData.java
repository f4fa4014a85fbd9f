/*
 * Carries a set of retouch settings and moves it through an Android Parcel. The settings are float
 * intensities, an int type, float-array points, three overlay strings each paired with a transient
 * Bitmap, and an array of Breast entries. writeToParcel and the Parcel constructor handle the same
 * fields in the same order, and CREATOR connects them to the framework. Bitmaps are never written,
 * so an unparcelled instance has only the overlay strings and null images until a caller sets them
 * again. Nothing is validated: array lengths, the type value and intensity ranges all pass through
 * unchanged.
 */
package com.belribex.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Setters store references, so the float arrays and the Breast array stay shared with whoever
 * passed them in.
 */
public class BeautyData implements Parcelable {

    /**
     * Starts with every float and type at 0 and every string, array and bitmap null. writeToParcel
     * accepts each of those nulls.
     */
    public BeautyData() {
    }

    /* 磨皮强度 */
    private float cleanserIntensity;

    /* 肤色调整  美白 */
    private float skinColorWhiteIntensity;

    /* 肤色调整 消黄 */
    private float skinColorYellowIntensity;

    /* 肤色调整 消黑 */
    private float skinColorBlackIntensity;

    /**
     * Written as a plain int with no check against a set of allowed values, so whatever the caller
     * stores is what the reader receives.
     */
    private int type;

    /* 径向模糊类型，圆心 */
    private float[] radialCentral;

    /* 径向模糊类型，半径（内圈） */
    private float radialInsideRadius;

    /* 径向模糊类型，半径 */
    private float radialOutsideRadius;

    /* 线性模糊类型，角度 */
    private float linearAngle;

    /* 美白滤镜贴图*/
    private String whiteningOverlay;
    /**
     * transient affects only Java serialization and libraries that honour the modifier. For Parcel
     * the image is left out because writeToParcel never writes it.
     */
    private transient Bitmap whiteningImg;

    /* 美白滤镜强度 */
    private float whitenIntensity;

    /* 亮眼滤镜贴图*/
    private String brightEyeOverlay;
    /**
     * Like whiteningImg, never parcelled; only brightEyeOverlay travels.
     */
    private transient Bitmap brightEyeImg;

    /* 亮眼滤镜强度 */
    private float brightEyeIntensity;

    /* 祛黑滤镜贴图*/
    private String dispelBlackOverlay;
    /**
     * Like whiteningImg, never parcelled; only dispelBlackOverlay travels.
     */
    private transient Bitmap dispelBlackImg;

    /* 祛黑滤镜强度 */
    private float dispelBlackIntensity;

    /* 长高的起始点 */
    private float[] tallStart;

    /* 长高高度 */
    private float tallHeight;

    /* 长高强度 */
    private float tallIntensity;

    /* 瘦身起始点 */
    private float[] slimStart;

    /* 瘦身距离 */
    private float slimWidth;

    /* 瘦身强度 */
    private float slimIntensity;

    /* 丰胸 */
    private Breast[] breasts;


    public float getCleanserIntensity() {
        return cleanserIntensity;
    }

    public void setCleanserIntensity(float cleanserIntensity) {
        this.cleanserIntensity = cleanserIntensity;
    }

    public float getSkinColorWhiteIntensity() {
        return skinColorWhiteIntensity;
    }

    public void setSkinColorWhiteIntensity(float skinColorWhiteIntensity) {
        this.skinColorWhiteIntensity = skinColorWhiteIntensity;
    }

    public float getSkinColorYellowIntensity() {
        return skinColorYellowIntensity;
    }

    public void setSkinColorYellowIntensity(float skinColorYellowIntensity) {
        this.skinColorYellowIntensity = skinColorYellowIntensity;
    }

    public float getSkinColorBlackIntensity() {
        return skinColorBlackIntensity;
    }

    public void setSkinColorBlackIntensity(float skinColorBlackIntensity) {
        this.skinColorBlackIntensity = skinColorBlackIntensity;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the array reference itself; its length is never checked, so callers decide how many
     * coordinates it holds.
     */
    public float[] getRadialCentral() {
        return radialCentral;
    }

    public void setRadialCentral(float[] radialCentral) {
        this.radialCentral = radialCentral;
    }

    public float getRadialInsideRadius() {
        return radialInsideRadius;
    }

    public void setRadialInsideRadius(float radialInsideRadius) {
        this.radialInsideRadius = radialInsideRadius;
    }

    public float getRadialOutsideRadius() {
        return radialOutsideRadius;
    }

    public void setRadialOutsideRadius(float radialOutsideRadius) {
        this.radialOutsideRadius = radialOutsideRadius;
    }

    public float getLinearAngle() {
        return linearAngle;
    }

    public void setLinearAngle(float linearAngle) {
        this.linearAngle = linearAngle;
    }

    public String getWhiteningOverlay() {
        return whiteningOverlay;
    }

    public void setWhiteningOverlay(String whiteningOverlay) {
        this.whiteningOverlay = whiteningOverlay;
    }

    /**
     * Holds whatever the caller set. After a Parcel round trip it is null even when
     * whiteningOverlay is present.
     */
    public Bitmap getWhiteningImg() {
        return whiteningImg;
    }

    public void setWhiteningImg(Bitmap whiteningImg) {
        this.whiteningImg = whiteningImg;
    }

    public float getWhitenIntensity() {
        return whitenIntensity;
    }

    public void setWhitenIntensity(float whitenIntensity) {
        this.whitenIntensity = whitenIntensity;
    }

    public String getBrightEyeOverlay() {
        return brightEyeOverlay;
    }

    public void setBrightEyeOverlay(String brightEyeOverlay) {
        this.brightEyeOverlay = brightEyeOverlay;
    }

    public Bitmap getBrightEyeImg() {
        return brightEyeImg;
    }

    public void setBrightEyeImg(Bitmap brightEyeImg) {
        this.brightEyeImg = brightEyeImg;
    }

    public float getBrightEyeIntensity() {
        return brightEyeIntensity;
    }

    public void setBrightEyeIntensity(float brightEyeIntensity) {
        this.brightEyeIntensity = brightEyeIntensity;
    }

    public String getDispelBlackOverlay() {
        return dispelBlackOverlay;
    }

    public void setDispelBlackOverlay(String dispelBlackOverlay) {
        this.dispelBlackOverlay = dispelBlackOverlay;
    }

    public Bitmap getDispelBlackImg() {
        return dispelBlackImg;
    }

    public void setDispelBlackImg(Bitmap dispelBlackImg) {
        this.dispelBlackImg = dispelBlackImg;
    }

    public float getDispelBlackIntensity() {
        return dispelBlackIntensity;
    }

    public void setDispelBlackIntensity(float dispelBlackIntensity) {
        this.dispelBlackIntensity = dispelBlackIntensity;
    }

    public float[] getTallStart() {
        return tallStart;
    }

    public void setTallStart(float[] tallStart) {
        this.tallStart = tallStart;
    }

    public float getTallHeight() {
        return tallHeight;
    }

    public void setTallHeight(float tallHeight) {
        this.tallHeight = tallHeight;
    }

    public float getTallIntensity() {
        return tallIntensity;
    }

    public void setTallIntensity(float tallIntensity) {
        this.tallIntensity = tallIntensity;
    }

    public float[] getSlimStart() {
        return slimStart;
    }

    public void setSlimStart(float[] slimStart) {
        this.slimStart = slimStart;
    }

    public float getSlimWidth() {
        return slimWidth;
    }

    public void setSlimWidth(float slimWidth) {
        this.slimWidth = slimWidth;
    }

    public float getSlimIntensity() {
        return slimIntensity;
    }

    public void setSlimIntensity(float slimIntensity) {
        this.slimIntensity = slimIntensity;
    }

    public Breast[] getBreasts() {
        return breasts;
    }

    public void setBreasts(Breast[] breasts) {
        this.breasts = breasts;
    }

    @Override
    public String toString() {
        // Bitmaps print through their default toString, which shows whether an image is set but
        // not its content. Arrays print element by element, or as null.
        return "BeautyData{" +
                "cleanserIntensity=" + cleanserIntensity +
                ", skinColorWhiteIntensity=" + skinColorWhiteIntensity +
                ", skinColorYellowIntensity=" + skinColorYellowIntensity +
                ", skinColorBlackIntensity=" + skinColorBlackIntensity +
                ", type=" + type +
                ", radialCentral=" + Arrays.toString(radialCentral) +
                ", radialInsideRadius=" + radialInsideRadius +
                ", radialOutsideRadius=" + radialOutsideRadius +
                ", linearAngle=" + linearAngle +
                ", whiteningOverlay='" + whiteningOverlay + '\'' +
                ", whiteningImg=" + whiteningImg +
                ", whitenIntensity=" + whitenIntensity +
                ", brightEyeOverlay='" + brightEyeOverlay + '\'' +
                ", brightEyeImg=" + brightEyeImg +
                ", brightEyeIntensity=" + brightEyeIntensity +
                ", dispelBlackOverlay='" + dispelBlackOverlay + '\'' +
                ", dispelBlackImg=" + dispelBlackImg +
                ", dispelBlackIntensity=" + dispelBlackIntensity +
                ", tallStart=" + Arrays.toString(tallStart) +
                ", tallHeight=" + tallHeight +
                ", tallIntensity=" + tallIntensity +
                ", slimStart=" + Arrays.toString(slimStart) +
                ", slimWidth=" + slimWidth +
                ", slimIntensity=" + slimIntensity +
                ", breasts=" + Arrays.toString(breasts) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format shared with the constructor below. The bitmaps are
        // skipped, so each overlay string is followed directly by its intensity.
        dest.writeFloat(this.cleanserIntensity);
        dest.writeFloat(this.skinColorWhiteIntensity);
        dest.writeFloat(this.skinColorYellowIntensity);
        dest.writeFloat(this.skinColorBlackIntensity);
        dest.writeInt(this.type);
        // writeFloatArray writes the length, then the values, and -1 for null, so createFloatArray
        // can return null. A two-value point takes one length int plus two floats.
        dest.writeFloatArray(this.radialCentral);
        dest.writeFloat(this.radialInsideRadius);
        dest.writeFloat(this.radialOutsideRadius);
        dest.writeFloat(this.linearAngle);
        // writeString accepts null, and readString hands it back as null.
        dest.writeString(this.whiteningOverlay);
        dest.writeFloat(this.whitenIntensity);
        dest.writeString(this.brightEyeOverlay);
        dest.writeFloat(this.brightEyeIntensity);
        dest.writeString(this.dispelBlackOverlay);
        dest.writeFloat(this.dispelBlackIntensity);
        dest.writeFloatArray(this.tallStart);
        dest.writeFloat(this.tallHeight);
        dest.writeFloat(this.tallIntensity);
        dest.writeFloatArray(this.slimStart);
        dest.writeFloat(this.slimWidth);
        dest.writeFloat(this.slimIntensity);
        // Each Breast is written as a non-zero marker plus its own fields, and a null slot is
        // written as 0. A null array becomes -1. No class names are stored, so the reader must use
        // Breast.CREATOR.
        dest.writeTypedArray(this.breasts, flags);
    }

    /**
     * Reads in exactly writeToParcel's order; the three Bitmap fields are not read and stay null.
     */
    protected BeautyData(Parcel in) {
        this.cleanserIntensity = in.readFloat();
        this.skinColorWhiteIntensity = in.readFloat();
        this.skinColorYellowIntensity = in.readFloat();
        this.skinColorBlackIntensity = in.readFloat();
        this.type = in.readInt();
        this.radialCentral = in.createFloatArray();
        this.radialInsideRadius = in.readFloat();
        this.radialOutsideRadius = in.readFloat();
        this.linearAngle = in.readFloat();
        this.whiteningOverlay = in.readString();
        this.whitenIntensity = in.readFloat();
        this.brightEyeOverlay = in.readString();
        this.brightEyeIntensity = in.readFloat();
        this.dispelBlackOverlay = in.readString();
        this.dispelBlackIntensity = in.readFloat();
        this.tallStart = in.createFloatArray();
        this.tallHeight = in.readFloat();
        this.tallIntensity = in.readFloat();
        this.slimStart = in.createFloatArray();
        this.slimWidth = in.readFloat();
        this.slimIntensity = in.readFloat();
        // Breast.CREATOR rebuilds every element, matching the untagged typed-array format written
        // above.
        this.breasts = in.createTypedArray(Breast.CREATOR);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling a BeautyData, so its name and
     * modifiers must stay.
     */
    public static final Creator<BeautyData> CREATOR = new Creator<BeautyData>() {
        @Override
        public BeautyData createFromParcel(Parcel source) {
            return new BeautyData(source);
        }

        @Override
        public BeautyData[] newArray(int size) {
            return new BeautyData[size];
        }
    };
}
