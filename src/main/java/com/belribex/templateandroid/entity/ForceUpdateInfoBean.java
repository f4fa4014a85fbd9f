/*
 * Carries two strings, a description and pages, that can be passed between Android components as a
 * Parcelable. CREATOR rebuilds an instance by reading the same two strings in the order
 * writeToParcel wrote them.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ForceUpdateInfoBean implements Parcelable, IBean {

    public static final Creator<ForceUpdateInfoBean> CREATOR = new Creator<ForceUpdateInfoBean>() {
        @Override
        public ForceUpdateInfoBean createFromParcel(Parcel in) {
            return new ForceUpdateInfoBean(in);
        }

        @Override
        public ForceUpdateInfoBean[] newArray(int size) {
            return new ForceUpdateInfoBean[size];
        }
    };
    private String description;
    private String pages;

    /**
     * This is the only constructor, so instances come from CREATOR or a subclass. The reads must
     * match the write order in writeToParcel, description before pages, or the two values come
     * back swapped.
     */
    protected ForceUpdateInfoBean(Parcel in) {
        description = in.readString();
        pages = in.readString();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(pages);
    }
}
