/*
 * Describes one music clip chosen for editing: its id, file path, total duration, clip start, clip
 * length and volume. It can pass between Android components as a Parcelable through CREATOR, which
 * rebuilds it with the protected Parcel constructor, or be written with Java serialization. The
 * setters store values without checks.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 音乐裁剪item
 */
public class EditMusicInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = -8509902030771799230L;
    private String mMusicId;
    private String mMusicPath;
    private long mMusicDuration;

    //裁剪信息
    private long mStartClipTime;
    private long mClipDuration;

    //声音大小
    private float mVolume;

    /**
     * Leaves every field at its Java default: null strings, zero durations and zero volume.
     */
    public EditMusicInfo() {
    }

    //region Parcelable
    protected EditMusicInfo(Parcel in) {
        mMusicId = in.readString();
        mMusicPath = in.readString();
        mMusicDuration = in.readLong();
        mStartClipTime = in.readLong();
        mClipDuration = in.readLong();
        mVolume = in.readFloat();
    }

    public String getMusicId() {
        return mMusicId;
    }

    public void setMusicId(String musicId) {
        this.mMusicId = musicId;
    }

    public String getMusicPath() {
        return mMusicPath;
    }

    public void setMusicPath(String musicPath) {
        this.mMusicPath = musicPath;
    }

    public long getMusicDuration() {
        return mMusicDuration;
    }

    public void setMusicDuration(long musicDuration) {
        this.mMusicDuration = musicDuration;
    }

    public long getStartClipTime() {
        return mStartClipTime;
    }

    public void setStartClipTime(long startClipTime) {
        this.mStartClipTime = startClipTime;
    }

    public long getClipDuration() {
        return mClipDuration;
    }

    public void setClipDuration(long clipDuration) {
        this.mClipDuration = clipDuration;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        this.mVolume = volume;
    }

    @Override
    public String toString() {
        // The music id is not included in this string.
        return "EditMusicInfo{" +
                "mMusicPath='" + mMusicPath + '\'' +
                ", mMusicDuration=" + mMusicDuration +
                ", mStartClipTime=" + mStartClipTime +
                ", mClipDuration=" + mClipDuration +
                ", mVolume=" + mVolume +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMusicId);
        dest.writeString(mMusicPath);
        dest.writeLong(mMusicDuration);
        dest.writeLong(mStartClipTime);
        dest.writeLong(mClipDuration);
        dest.writeFloat(mVolume);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
     * and newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<EditMusicInfo> CREATOR = new Parcelable.Creator<EditMusicInfo>() {
        @Override
        public EditMusicInfo createFromParcel(Parcel in) {
            return new EditMusicInfo(in);
        }

        @Override
        public EditMusicInfo[] newArray(int size) {
            return new EditMusicInfo[size];
        }
    };

    //endregion

}
