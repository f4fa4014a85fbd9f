/*
 * Holds a video path and volume, an EditMusicInfo, a FilterData with a separate filterId, a list
 * of StickerData, a frame rate and a template id, and is passed between Android components as a
 * Parcelable. isNotChangeVideo looks only at the filter data and the sticker list. writeToParcel
 * and the Parcel constructor share one field order, which is the whole contract between the
 * writing and the reading side.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belribex.entity.FilterData;

import java.util.List;

public class WorkSpace implements Parcelable {

    private String mVideoPath;
    private float mVideoVolume;
    private EditMusicInfo mEditMusicInfo;
    private FilterData mFilterData;
    private String filterId;
    private List<StickerData> mStickerList;
    private float mFrameRate;

    private String mTemplateId;

    public WorkSpace() {
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
    }

    public float getVideoVolume() {
        return mVideoVolume;
    }

    public void setVideoVolume(float videoVolume) {
        mVideoVolume = videoVolume;
    }

    public EditMusicInfo getEditMusicInfo() {
        return mEditMusicInfo;
    }

    public void setEditMusicInfo(EditMusicInfo editMusicInfo) {
        mEditMusicInfo = editMusicInfo;
    }

    public FilterData getFilterData() {
        return mFilterData;
    }

    public void setFilterData(FilterData filterData) {
        mFilterData = filterData;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public List<StickerData> getStickerList() {
        return mStickerList;
    }

    public void setStickerList(List<StickerData> stickerList) {
        mStickerList = stickerList;
    }

    /**
     * Prints only the path, volume, music info and filter data; template id, filterId, stickers
     * and frame rate are left out.
     */
    @Override
    public String toString() {
        return "WorkSpace{" +
                "mVideoPath='" + mVideoPath + '\'' +
                ", mVideoVolume=" + mVideoVolume +
                ", mEditMusicInfo=" + mEditMusicInfo +
                ", mFilterData=" + mFilterData +
                '}';
    }

    public void setFrameRate(float frameRate) {
        mFrameRate = frameRate;
    }

    public float getFrameRate() {
        return mFrameRate;
    }

    /**
     * True when the filter data is null and the sticker list is null or empty. Volume, music,
     * filterId and frame rate are not checked, so a changed volume alone still yields true.
     */
    public boolean isNotChangeVideo() {
        return (getFilterData() == null && (getStickerList() == null || getStickerList().isEmpty()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTemplateId);
        dest.writeString(this.mVideoPath);
        dest.writeFloat(this.mVideoVolume);
        // writeParcelable records the class name before the data and accepts null, so a missing
        // music info or filter is restored as null.
        dest.writeParcelable(this.mEditMusicInfo, flags);
        dest.writeParcelable(this.mFilterData, flags);
        dest.writeString(this.filterId);
        // Each sticker goes through StickerData.writeToParcel, so the sticker format is nested
        // inside this one.
        dest.writeTypedList(this.mStickerList);
        dest.writeFloat(this.mFrameRate);
    }

    protected WorkSpace(Parcel in) {
        this.mTemplateId = in.readString();
        this.mVideoPath = in.readString();
        this.mVideoVolume = in.readFloat();
        // The class loader passed here is used to find the recorded class, and EditMusicInfo and
        // FilterData each supply their own loader.
        this.mEditMusicInfo = in.readParcelable(EditMusicInfo.class.getClassLoader());
        this.mFilterData = in.readParcelable(FilterData.class.getClassLoader());
        this.filterId = in.readString();
        this.mStickerList = in.createTypedArrayList(StickerData.CREATOR);
        this.mFrameRate = in.readFloat();
    }

    public static final Creator<WorkSpace> CREATOR = new Creator<WorkSpace>() {
        @Override
        public WorkSpace createFromParcel(Parcel source) {
            return new WorkSpace(source);
        }

        @Override
        public WorkSpace[] newArray(int size) {
            return new WorkSpace[size];
        }
    };
}
