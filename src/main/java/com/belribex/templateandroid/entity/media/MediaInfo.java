/*
 * Describes one local image or video: store id, file path, date added, video flag and duration,
 * plus editing values such as layer duration, clip start and clip length. Instances come from the
 * media helper's cursor rows and can be passed between components through Parcel. Parcel writing
 * and reading must keep the same order of all nine fields. Equality and hashing use only id, path
 * and addedTime.
 */
package com.belribex.templateandroid.entity.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 媒体信息
 */
public class MediaInfo implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
        public MediaInfo createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }

        private MediaInfo fromParcel(Parcel parcel) {
            return new MediaInfo(parcel);
        }
    };

    /**
     * 图层时长
     */
    private long layerDuration = -1;
    /**
     * 截取开始（微秒）
     */
    private long clipStartUsec = -1;
    /**
     * 截取时长（微秒）
     */
    private long clipDuration = -1;

    private int id;
    private String path;
    private long dateAdded;
    private boolean isVideo;
    /**
     * Stays 0 for images built through the three-argument constructor.
     */
    private long duration;
    /**
     * 添加时间
     */
    private long addedTime;

    public MediaInfo(int id, String path, long dateAdded) {
        // Image form: isVideo false and duration 0.
        this(id, path, dateAdded, false, 0);
    }

    public MediaInfo(int id, String path, long dateAdded, boolean isVideo, long duration) {
        this.id = id;
        this.path = path;
        this.dateAdded = dateAdded;
        this.isVideo = isVideo;
        this.duration = duration;
    }

    /**
     * Reads the nine values in exactly the order writeToParcel writes them; adding or moving a
     * field in one method without the other shifts every later value.
     */
    protected MediaInfo(Parcel in) {
        this.id = in.readInt();
        this.path = in.readString();
        this.dateAdded = in.readLong();
        // The boolean travels as a single byte, 1 for true and 0 for false.
        this.isVideo = in.readByte() != 0;
        this.duration = in.readLong();
        this.layerDuration = in.readLong();
        this.clipStartUsec = in.readLong();
        this.clipDuration = in.readLong();
        this.addedTime = in.readLong();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDateAdded() {
        return this.dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean isVideo() {
        return this.isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLayerDuration() {
        return this.layerDuration;
    }

    public void setLayerDuration(long layerDuration) {
        this.layerDuration = layerDuration;
    }

    public long getClipStartUsec() {
        return this.clipStartUsec;
    }

    public void setClipStartUsec(long clipStartUsec) {
        this.clipStartUsec = clipStartUsec;
    }

    public long getClipDurationUsec() {
        return this.clipDuration;
    }

    public void setClipDurationUsec(long clipDurationUsec) {
        this.clipDuration = clipDurationUsec;
    }

    public long getAddedTime() {
        return this.addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Two items with the same id and path but different addedTime are not equal, so the same
        // file added twice counts as two entries.
        MediaInfo mediaInfo = (MediaInfo) o;

        if (this.id != mediaInfo.id) {
            return false;
        }

        if (this.addedTime != mediaInfo.addedTime) {
            return false;
        }

        if (path != null) {
            return path.equals(mediaInfo.path);
        } else {
            return mediaInfo.path == null;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields equals compares. Example: id 5, null path, addedTime 0 gives
        // 31 * 5 = 155, then 31 * 155 = 4805.
        int result = this.id;

        result = 31 * result + (this.path != null ? this.path.hashCode() : 0);

        // Folds the high 32 bits of addedTime into the low ones before the int cast, since >>>
        // binds tighter than ^.
        result = 31 * result + (int) (this.addedTime ^ this.addedTime >>> 32);

        return result;
    }

    /**
     * Every field except addedTime is carried over, and addedTime is left at 0, so a copy equals
     * its source only when the source's addedTime is 0.
     */
    public final MediaInfo copy() {
        MediaInfo newInfo = new MediaInfo(this.id, this.path, this.dateAdded, this.isVideo, this.duration);
        newInfo.setLayerDuration(this.layerDuration);
        newInfo.setClipStartUsec(this.clipStartUsec);
        newInfo.setClipDurationUsec(this.clipDuration);

        return newInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the wire format read back by the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeString(this.path);
        dest.writeLong(this.dateAdded);
        dest.writeByte((byte) (this.isVideo ? 1 : 0));
        dest.writeLong(this.duration);
        dest.writeLong(this.layerDuration);
        dest.writeLong(this.clipStartUsec);
        dest.writeLong(this.clipDuration);
        dest.writeLong(this.addedTime);
    }
}
