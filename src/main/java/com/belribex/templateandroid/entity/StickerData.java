/*
 * Describes one sticker: its id, a string payload, an added time, a start and end progress, a
 * float matrix, and flags for text, dynamic and flip. It can travel both as a Parcelable and
 * through Java serialization. writeToParcel and the Parcel constructor must list fields in the
 * same order, which differs from the declaration order.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class StickerData implements Parcelable, Serializable {

    private static final long serialVersionUID = -1421714537843400186L;
    private boolean isTextSticker;
    private String stickerBytes;
    private String stickerId;
    private long addedTime;
    private float startProgress;
    private float endProgress;
    private float[] stickerMatrix;
    private boolean isDynamic;
    private float dynamicFPS;
    private boolean mFlipImg;

    /**
     * No-arg constructor for building an instance field by field through the setters; the Parcel
     * constructor is separate and protected.
     */
    public StickerData() {
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public boolean isTextSticker() {
        return isTextSticker;
    }

    public void setTextSticker(boolean textSticker) {
        isTextSticker = textSticker;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public float getStartProgress() {
        return startProgress;
    }

    public void setStartProgress(float startProgress) {
        this.startProgress = startProgress;
    }

    public float getEndProgress() {
        return endProgress;
    }

    public void setEndProgress(float endProgress) {
        this.endProgress = endProgress;
    }

    public String getStickerBytes() {
        return stickerBytes;
    }

    public void setStickerBytes(String stickerBytes) {
        this.stickerBytes = stickerBytes;
    }

    public float[] getStickerMatrix() {
        return stickerMatrix;
    }

    public void setStickerMatrix(float[] stickerMatrix) {
        this.stickerMatrix = stickerMatrix;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean dynamic) {
        isDynamic = dynamic;
    }

    public float getDynamicFPS() {
        return dynamicFPS;
    }

    public void setDynamicFPS(float dynamicFPS) {
        this.dynamicFPS = dynamicFPS;
    }

    public boolean isFlipImg() {
        return mFlipImg;
    }

    public void setFlipImg(boolean flipImg) {
        mFlipImg = flipImg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel format: stickerId, text flag, addedTime, the two progress
        // values, stickerBytes, matrix, dynamic flag, dynamicFPS, flip flag. A new field must go
        // at the same spot in the Parcel constructor.
        dest.writeString(this.stickerId);
        // Booleans go out as one byte each, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true.
        dest.writeByte(this.isTextSticker ? (byte) 1 : (byte) 0);
        dest.writeLong(this.addedTime);
        dest.writeFloat(this.startProgress);
        dest.writeFloat(this.endProgress);
        dest.writeString(this.stickerBytes);
        // A null matrix is written with a length of -1, and createFloatArray reads it back as
        // null, so null survives the round trip.
        dest.writeFloatArray(this.stickerMatrix);
        dest.writeByte(this.isDynamic ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.dynamicFPS);
        dest.writeByte(this.mFlipImg ? (byte) 1 : (byte) 0);
    }

    protected StickerData(Parcel in) {
        this.stickerId = in.readString();
        this.isTextSticker = in.readByte() != 0;
        this.addedTime = in.readLong();
        this.startProgress = in.readFloat();
        this.endProgress = in.readFloat();
        this.stickerBytes = in.readString();
        this.stickerMatrix = in.createFloatArray();
        this.isDynamic = in.readByte() != 0;
        this.dynamicFPS = in.readFloat();
        this.mFlipImg = in.readByte() != 0;
    }

    /**
     * CREATOR is the entry point the Parcelable framework uses to rebuild instances, including
     * whole arrays through newArray.
     */
    public static final Creator<StickerData> CREATOR = new Creator<StickerData>() {
        @Override
        public StickerData createFromParcel(Parcel source) {
            return new StickerData(source);
        }

        @Override
        public StickerData[] newArray(int size) {
            return new StickerData[size];
        }
    };
}
