/*
 * Describes a font file to fetch: its URL, its MD5 and its name, all as strings. Its only
 * constructor reads them from a Parcel in the order writeToParcel writes them (url, md5, name).
 * Apart from Java deserialization, new instances therefore come from CREATOR or from subclasses
 * and classes in the same package.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 字体数据
 */
public class FontBean implements Parcelable, IBean, Serializable {
    private static final long serialVersionUID = 6721705087131804061L;

    private String fontUrl;
    private String fontMd5;
    private String fontName;

    protected FontBean(Parcel in) {
        fontUrl = in.readString();
        fontMd5 = in.readString();
        fontName = in.readString();
    }

    public String getFontUrl() {
        return fontUrl;
    }

    public void setFontUrl(String fontUrl) {
        this.fontUrl = fontUrl;
    }

    public String getFontMd5() {
        return fontMd5;
    }

    public void setFontMd5(String fontMd5) {
        this.fontMd5 = fontMd5;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order needs the same change in the Parcel constructor, or the three
        // strings are read into the wrong fields.
        dest.writeString(fontUrl);
        dest.writeString(fontMd5);
        dest.writeString(fontName);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<FontBean> CREATOR = new Parcelable.Creator<FontBean>() {
        @Override
        public FontBean createFromParcel(Parcel in) {
            return new FontBean(in);
        }

        @Override
        public FontBean[] newArray(int size) {
            return new FontBean[size];
        }
    };
}
