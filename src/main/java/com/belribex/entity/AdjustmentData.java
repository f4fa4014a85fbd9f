/*
 * Holds one full set of photo adjustment settings and moves it between Android components through
 * a Parcel: many float intensities, an array of HSLAdjustmentData and two ToneAdjustmentData
 * objects. Callers start from the no-argument constructor and fill values through the setters.
 * writeToParcel flattens the fields in a fixed order. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two lists form one wire format and must
 * always change together. No value is range-checked, and nothing is copied on the way in or out.
 */
package com.belribex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Every setter overwrites one field with no validation, so any float, including negative values or
 * NaN, is stored and later parcelled as is.
 */
public class AdjustmentData implements Parcelable {
    /**
     * Fields keep Java defaults here: 0.0f for each intensity and null for hslAdjustmentData,
     * highlightTone and shadowTone. The Parcel code accepts all of these nulls.
     */
    public AdjustmentData() {
    }

    /* 亮度强度 */
    private float brightnessIntensity;

    /* 对比度强度 */
    private float contrastIntensity;

    /* 饱和度强度 */
    private float saturationIntensity;

    /* 锐化强度 */
    private float sharpenIntensity;

    /* 阴影强度 */
    private float shadowIntensity;

    /* 色差强度 */
    private float aberrationIntensity;

    /* 晕影强度 */
    private float vignetteIntensity;

    /* 美颜强度 */
    private float beatifyIntensity;

    /* 色温强度 */
    private float temperatureIntensity;

    /* 梦幻强度 */
    private float dreamIntensity;

    /* 颗粒强度 */
    private float grainIntensity;

    /* 褪色强度 */
    private float fadeIntensity;

    /* HSL 调整 */
    private HSLAdjustmentData[] hslAdjustmentData;

    /* 曝光度 */
    private float exposureIntensity;

    /* 结构 */
    private float structureIntensity;

    /* 光亮 */
    private float highlightIntensity;


    /* 色调 */

    /* 高光 */
    private ToneAdjustmentData highlightTone;

    /* 阴影 */
    private ToneAdjustmentData shadowTone;

    /* 梦想 */
    private float fantasyIntensity;

    /* 鎏光 */
    private float blingIntensity;

    /* 粉幻色温 */
    private float pinkyTemperatureIntensity;

    /* 果冻 */
    private float jamIntensity;

    /* 电镀 */
    private float electricityIntensity;

    public float getBrightnessIntensity() {
        return brightnessIntensity;
    }

    public void setBrightnessIntensity(float brightnessIntensity) {
        this.brightnessIntensity = brightnessIntensity;
    }

    public float getContrastIntensity() {
        return contrastIntensity;
    }

    public void setContrastIntensity(float contrastIntensity) {
        this.contrastIntensity = contrastIntensity;
    }

    public float getSaturationIntensity() {
        return saturationIntensity;
    }

    public void setSaturationIntensity(float saturationIntensity) {
        this.saturationIntensity = saturationIntensity;
    }

    public float getSharpenIntensity() {
        return sharpenIntensity;
    }

    public void setSharpenIntensity(float sharpenIntensity) {
        this.sharpenIntensity = sharpenIntensity;
    }

    public float getShadowIntensity() {
        return shadowIntensity;
    }

    public void setShadowIntensity(float shadowIntensity) {
        this.shadowIntensity = shadowIntensity;
    }

    public float getAberrationIntensity() {
        return aberrationIntensity;
    }

    public void setAberrationIntensity(float aberrationIntensity) {
        this.aberrationIntensity = aberrationIntensity;
    }

    public float getVignetteIntensity() {
        return vignetteIntensity;
    }

    public void setVignetteIntensity(float vignetteIntensity) {
        this.vignetteIntensity = vignetteIntensity;
    }

    public float getBeatifyIntensity() {
        return beatifyIntensity;
    }

    public void setBeatifyIntensity(float beatifyIntensity) {
        this.beatifyIntensity = beatifyIntensity;
    }

    public float getTemperatureIntensity() {
        return temperatureIntensity;
    }

    public void setTemperatureIntensity(float temperatureIntensity) {
        this.temperatureIntensity = temperatureIntensity;
    }

    public float getDreamIntensity() {
        return dreamIntensity;
    }

    public void setDreamIntensity(float dreamIntensity) {
        this.dreamIntensity = dreamIntensity;
    }

    public float getGrainIntensity() {
        return grainIntensity;
    }

    public void setGrainIntensity(float grainIntensity) {
        this.grainIntensity = grainIntensity;
    }

    public float getFadeIntensity() {
        return fadeIntensity;
    }

    public void setFadeIntensity(float fadeIntensity) {
        this.fadeIntensity = fadeIntensity;
    }

    /**
     * Returns the stored array itself, so writing into its elements changes this object's HSL
     * settings directly.
     */
    public HSLAdjustmentData[] getHslAdjustmentData() {
        return hslAdjustmentData;
    }

    /**
     * Keeps the caller's array reference, so later changes the caller makes to that array show up
     * here and in the next parcel. Null is allowed and comes back as null after a round trip.
     */
    public void setHslAdjustmentData(HSLAdjustmentData[] hslAdjustmentData) {
        this.hslAdjustmentData = hslAdjustmentData;
    }

    public float getExposureIntensity() {
        return exposureIntensity;
    }

    public void setExposureIntensity(float exposureIntensity) {
        this.exposureIntensity = exposureIntensity;
    }

    public float getStructureIntensity() {
        return structureIntensity;
    }

    public void setStructureIntensity(float structureIntensity) {
        this.structureIntensity = structureIntensity;
    }

    public float getHighlightIntensity() {
        return highlightIntensity;
    }

    public void setHighlightIntensity(float highlightIntensity) {
        this.highlightIntensity = highlightIntensity;
    }

    /**
     * Returns the stored tone object rather than a copy; it is null if never set.
     */
    public ToneAdjustmentData getHighlightTone() {
        return highlightTone;
    }

    public void setHighlightTone(ToneAdjustmentData highlightTone) {
        this.highlightTone = highlightTone;
    }

    public ToneAdjustmentData getShadowTone() {
        return shadowTone;
    }

    public void setShadowTone(ToneAdjustmentData shadowTone) {
        this.shadowTone = shadowTone;
    }

    public float getFantasyIntensity() {
        return fantasyIntensity;
    }

    public void setFantasyIntensity(float fantasyIntensity) {
        this.fantasyIntensity = fantasyIntensity;
    }

    public float getBlingIntensity() {
        return blingIntensity;
    }

    public void setBlingIntensity(float blingIntensity) {
        this.blingIntensity = blingIntensity;
    }

    public float getPinkyTemperatureIntensity() {
        return pinkyTemperatureIntensity;
    }

    public void setPinkyTemperatureIntensity(float pinkyTemperatureIntensity) {
        this.pinkyTemperatureIntensity = pinkyTemperatureIntensity;
    }

    public float getJamIntensity() {
        return jamIntensity;
    }

    public void setJamIntensity(float jamIntensity) {
        this.jamIntensity = jamIntensity;
    }

    public float getElectricityIntensity() {
        return electricityIntensity;
    }

    public void setElectricityIntensity(float electricityIntensity) {
        this.electricityIntensity = electricityIntensity;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each HSL element through its own toString and prints null for a
        // missing array. The tone objects are concatenated directly, so an unset tone appears as
        // the text null.
        return "AdjustmentData{" +
                "brightnessIntensity=" + brightnessIntensity +
                ", contrastIntensity=" + contrastIntensity +
                ", saturationIntensity=" + saturationIntensity +
                ", sharpenIntensity=" + sharpenIntensity +
                ", shadowIntensity=" + shadowIntensity +
                ", aberrationIntensity=" + aberrationIntensity +
                ", vignetteIntensity=" + vignetteIntensity +
                ", beatifyIntensity=" + beatifyIntensity +
                ", temperatureIntensity=" + temperatureIntensity +
                ", dreamIntensity=" + dreamIntensity +
                ", grainIntensity=" + grainIntensity +
                ", fadeIntensity=" + fadeIntensity +
                ", hslAdjustmentData=" + Arrays.toString(hslAdjustmentData) +
                ", exposureIntensity=" + exposureIntensity +
                ", structureIntensity=" + structureIntensity +
                ", highlightIntensity=" + highlightIntensity +
                ", highlightTone=" + highlightTone +
                ", shadowTone=" + shadowTone +
                ", fantasyIntensity=" + fantasyIntensity +
                ", blingIntensity=" + blingIntensity +
                ", pinkyTemperatureIntensity=" + pinkyTemperatureIntensity +
                ", jamIntensity=" + jamIntensity +
                ", electricityIntensity=" + electricityIntensity +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 tells the framework the flattened form holds no file descriptors; only floats and
        // nested Parcelables are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in one fixed order with no names or tags, and the constructor below
        // must read the same types in the same sequence or every later value shifts. Example:
        // dropping the write of sharpenIntensity would make the reader put shadowIntensity's value
        // into sharpenIntensity, and every following field would be off by one.
        dest.writeFloat(this.brightnessIntensity);
        dest.writeFloat(this.contrastIntensity);
        dest.writeFloat(this.saturationIntensity);
        dest.writeFloat(this.sharpenIntensity);
        dest.writeFloat(this.shadowIntensity);
        dest.writeFloat(this.aberrationIntensity);
        dest.writeFloat(this.vignetteIntensity);
        dest.writeFloat(this.beatifyIntensity);
        dest.writeFloat(this.temperatureIntensity);
        dest.writeFloat(this.dreamIntensity);
        dest.writeFloat(this.grainIntensity);
        dest.writeFloat(this.fadeIntensity);
        // writeTypedArray writes the element count, then a presence marker and each element's own
        // writeToParcel output, with no class names. A null array is written as count -1 so the
        // reader gets null back. With two elements the parcel holds 2 followed by both elements'
        // data.
        dest.writeTypedArray(this.hslAdjustmentData, flags);
        dest.writeFloat(this.exposureIntensity);
        dest.writeFloat(this.structureIntensity);
        dest.writeFloat(this.highlightIntensity);
        // writeParcelable stores the object's class name before its data, so null is allowed here
        // and the reader needs a class loader to rebuild it.
        dest.writeParcelable(this.highlightTone, flags);
        dest.writeParcelable(this.shadowTone, flags);
        dest.writeFloat(this.fantasyIntensity);
        dest.writeFloat(this.blingIntensity);
        dest.writeFloat(this.pinkyTemperatureIntensity);
        dest.writeFloat(this.jamIntensity);
        dest.writeFloat(this.electricityIntensity);
    }

    /**
     * Reached only through CREATOR; mirrors writeToParcel step for step, so any field added there
     * must be read here at the same position.
     */
    protected AdjustmentData(Parcel in) {
        this.brightnessIntensity = in.readFloat();
        this.contrastIntensity = in.readFloat();
        this.saturationIntensity = in.readFloat();
        this.sharpenIntensity = in.readFloat();
        this.shadowIntensity = in.readFloat();
        this.aberrationIntensity = in.readFloat();
        this.vignetteIntensity = in.readFloat();
        this.beatifyIntensity = in.readFloat();
        this.temperatureIntensity = in.readFloat();
        this.dreamIntensity = in.readFloat();
        this.grainIntensity = in.readFloat();
        this.fadeIntensity = in.readFloat();
        // Elements are rebuilt with HSLAdjustmentData.CREATOR, matching the untagged
        // writeTypedArray output; a count of -1 yields null.
        this.hslAdjustmentData = in.createTypedArray(HSLAdjustmentData.CREATOR);
        this.exposureIntensity = in.readFloat();
        this.structureIntensity = in.readFloat();
        this.highlightIntensity = in.readFloat();
        // The class loader of ToneAdjustmentData resolves the class name stored by
        // writeParcelable. Highlight is read before shadow, as they were written.
        this.highlightTone = in.readParcelable(ToneAdjustmentData.class.getClassLoader());
        this.shadowTone = in.readParcelable(ToneAdjustmentData.class.getClassLoader());
        this.fantasyIntensity = in.readFloat();
        this.blingIntensity = in.readFloat();
        this.pinkyTemperatureIntensity = in.readFloat();
        this.jamIntensity = in.readFloat();
        this.electricityIntensity = in.readFloat();
    }

    /**
     * Android locates this field by the name CREATOR when unparcelling an AdjustmentData, so its
     * name and its public static final modifiers must stay.
     */
    public static final Creator<AdjustmentData> CREATOR = new Creator<AdjustmentData>() {
        @Override
        public AdjustmentData createFromParcel(Parcel source) {
            return new AdjustmentData(source);
        }

        @Override
        public AdjustmentData[] newArray(int size) {
            // Returns an array of the requested size with every slot null, to be filled by the
            // caller.
            return new AdjustmentData[size];
        }
    };
}
