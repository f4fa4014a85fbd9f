/*
 * Describes one available app update and can travel between Android components as a Parcelable.
 * The protected constructor reads the five fields in the same order that writeToParcel writes
 * them, and CREATOR calls it to rebuild an instance. Getters are the only accessors, so values
 * come from the parcel or from reflective filling.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The latest app version the backend offers.
 */
public class AppUpdateInfoResult implements Parcelable {
    private String version;
    private String description;
    private String url;
    private String md5;
    /**
     * An int flag, not a boolean, so it is written and read with writeInt and readInt.
     */
    private int forceUpdate;

    public AppUpdateInfoResult() {
    }

    /**
     * Field order here must match writeToParcel exactly; swapping two reads would silently put,
     * for example, the url into description.
     */
    protected AppUpdateInfoResult(Parcel in) {
        version = in.readString();
        description = in.readString();
        url = in.readString();
        md5 = in.readString();
        forceUpdate = in.readInt();
    }

    /**
     * Android uses this to rebuild instances and arrays from a parcel.
     */
    public static final Creator<AppUpdateInfoResult> CREATOR = new Creator<AppUpdateInfoResult>() {
        @Override
        public AppUpdateInfoResult createFromParcel(Parcel in) {
            return new AppUpdateInfoResult(in);
        }

        @Override
        public AppUpdateInfoResult[] newArray(int size) {
            return new AppUpdateInfoResult[size];
        }
    };

    /**
     * Writes version, description, url, md5, then forceUpdate; a field added here must also be
     * read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeInt(forceUpdate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }
}
