/*
 * Describes one template as a set of strings, sizes and lists: ids, cover and preview-video
 * sources with their widths and heights, several URL and MD5 pairs, frame strings, a font list and
 * music fields. It supports Parcelable for passing between components and Java serialization. As
 * an IStatBean it reports the template id under the fixed type "template". The footer flag is
 * transient and left out of writeToParcel, so it resets to false after either a parcel or a
 * serialization round trip.
 */
package com.belribex.templateandroid.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class TemplateBean implements Parcelable, IBean, IStatBean, Serializable {
    /**
     * The fixed serialVersionUID keeps previously serialized instances readable after compatible
     * field changes. Changing it makes those streams fail to load.
     */
    private static final long serialVersionUID = -4913791177120033525L;
    private String templateId;
    private String name;
    private String desc;
    private String cover;
    private float coverWidth;
    private float coverHeight;
    private String previewVideo;
    private float previewVideoWidth;
    private float previewVideoHeight;
    private String wfUrl;
    private String wfMd5;
    private List<String> frames;
    private String bindWfUrl;
    private String bindWfMd5;
    private List<FontBean> fontList;
    private String musicUrl;
    private String musicMd5;
    private String musicId;
    private String musicCategoryId;
    /**
     * Stored and parcelled as an int; the class does not restrict it to 0 or 1.
     */
    private int isCollect;
    private String shareUrl;
    private String enable;
    /**
     * Transient and not parcelled, so it lives only in the current object; a deserialized or
     * unparcelled copy always has false.
     */
    private transient boolean footer;

    /**
     * Public no-arg constructor for building an instance through setters. The Parcel constructor
     * is protected and is reached through CREATOR.
     */
    public TemplateBean() {

    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * The stat id and the template id are the same value, so an unset template id gives a null
     * stat id.
     */
    @Override
    public String getStatId() {
        return templateId;
    }

    /**
     * A constant type tag, the same for every instance, so all templates report under one
     * category.
     */
    @Override
    public String getStatType() {
        return "template";
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public float getCoverWidth() {
        return coverWidth;
    }

    public void setCoverWidth(float coverWidth) {
        this.coverWidth = coverWidth;
    }

    public float getCoverHeight() {
        return coverHeight;
    }

    public void setCoverHeight(float coverHeight) {
        this.coverHeight = coverHeight;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }

    public void setPreviewVideo(String previewVideo) {
        this.previewVideo = previewVideo;
    }

    public float getPreviewVideoWidth() {
        return previewVideoWidth;
    }

    public void setPreviewVideoWidth(float previewVideoWidth) {
        this.previewVideoWidth = previewVideoWidth;
    }

    public float getPreviewVideoHeight() {
        return previewVideoHeight;
    }

    public void setPreviewVideoHeight(float previewVideoHeight) {
        this.previewVideoHeight = previewVideoHeight;
    }

    public String getWfUrl() {
        return wfUrl;
    }

    public void setWfUrl(String wfUrl) {
        this.wfUrl = wfUrl;
    }

    public String getWfMd5() {
        return wfMd5;
    }

    public void setWfMd5(String wfMd5) {
        this.wfMd5 = wfMd5;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this bean and in
     * anything parcelled from it afterward.
     */
    public List<String> getFrames() {
        return frames;
    }

    public void setFrames(List<String> frames) {
        this.frames = frames;
    }

    public String getBindWfUrl() {
        return bindWfUrl;
    }

    public void setBindWfUrl(String bindWfUrl) {
        this.bindWfUrl = bindWfUrl;
    }

    public String getBindWfMd5() {
        return bindWfMd5;
    }

    public void setBindWfMd5(String bindWfMd5) {
        this.bindWfMd5 = bindWfMd5;
    }

    public List<FontBean> getFontList() {
        return fontList;
    }

    public void setFontList(List<FontBean> fontList) {
        this.fontList = fontList;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public String getMusicMd5() {
        return musicMd5;
    }

    public void setMusicMd5(String musicMd5) {
        this.musicMd5 = musicMd5;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getMusicCategoryId() {
        return musicCategoryId;
    }

    public void setMusicCategoryId(String musicCategoryId) {
        this.musicCategoryId = musicCategoryId;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public boolean isFooter() {
        return footer;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }

    /**
     * Lists every parcelled field but not footer; lists print through their own toString.
     */
    @Override
    public String toString() {
        return "TemplateBean{" +
                "templateId='" + templateId + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", cover='" + cover + '\'' +
                ", coverWidth=" + coverWidth +
                ", coverHeight=" + coverHeight +
                ", previewVideo='" + previewVideo + '\'' +
                ", previewVideoWidth=" + previewVideoWidth +
                ", previewVideoHeight=" + previewVideoHeight +
                ", wfUrl='" + wfUrl + '\'' +
                ", wfMd5='" + wfMd5 + '\'' +
                ", frames=" + frames +
                ", bindWfUrl='" + bindWfUrl + '\'' +
                ", bindWfMd5='" + bindWfMd5 + '\'' +
                ", fontList=" + fontList +
                ", musicUrl='" + musicUrl + '\'' +
                ", musicMd5='" + musicMd5 + '\'' +
                ", musicId='" + musicId + '\'' +
                ", musicCategoryId='" + musicCategoryId + '\'' +
                ", isCollect=" + isCollect +
                ", shareUrl='" + shareUrl + '\'' +
                ", enable='" + enable + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel format and must match the protected constructor step
        // for step. Floats and the int sit between strings, so one missing or extra read shifts
        // every later field.
        dest.writeString(this.templateId);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.cover);
        dest.writeFloat(this.coverWidth);
        dest.writeFloat(this.coverHeight);
        dest.writeString(this.previewVideo);
        dest.writeFloat(this.previewVideoWidth);
        dest.writeFloat(this.previewVideoHeight);
        dest.writeString(this.wfUrl);
        dest.writeString(this.wfMd5);
        // writeStringList pairs with createStringArrayList. A null list is written as length -1
        // and read back as null, and a non-null one comes back as a new ArrayList.
        dest.writeStringList(this.frames);
        dest.writeString(this.bindWfUrl);
        dest.writeString(this.bindWfMd5);
        // Each FontBean is written through its own writeToParcel, and the read side must pass
        // FontBean.CREATOR to rebuild them. A null list again comes back as null.
        dest.writeTypedList(this.fontList);
        dest.writeString(this.musicUrl);
        dest.writeString(this.musicMd5);
        dest.writeString(this.musicId);
        dest.writeString(this.musicCategoryId);
        dest.writeInt(this.isCollect);
        dest.writeString(this.shareUrl);
        // enable is the last field written, so any field appended after it must also be read after
        // enable in the constructor.
        dest.writeString(this.enable);
    }

    /**
     * Reads in exactly the order writeToParcel writes. footer is not read and keeps its default of
     * false.
     */
    protected TemplateBean(Parcel in) {
        this.templateId = in.readString();
        this.name = in.readString();
        this.desc = in.readString();
        this.cover = in.readString();
        this.coverWidth = in.readFloat();
        this.coverHeight = in.readFloat();
        this.previewVideo = in.readString();
        this.previewVideoWidth = in.readFloat();
        this.previewVideoHeight = in.readFloat();
        this.wfUrl = in.readString();
        this.wfMd5 = in.readString();
        this.frames = in.createStringArrayList();
        this.bindWfUrl = in.readString();
        this.bindWfMd5 = in.readString();
        this.fontList = in.createTypedArrayList(FontBean.CREATOR);
        this.musicUrl = in.readString();
        this.musicMd5 = in.readString();
        this.musicId = in.readString();
        this.musicCategoryId = in.readString();
        this.isCollect = in.readInt();
        this.shareUrl = in.readString();
        this.enable = in.readString();
    }

    /**
     * CREATOR is what Parcel looks up to rebuild a TemplateBean, including for a typed list of
     * them.
     */
    public static final Creator<TemplateBean> CREATOR = new Creator<TemplateBean>() {
        @Override
        public TemplateBean createFromParcel(Parcel source) {
            return new TemplateBean(source);
        }

        @Override
        public TemplateBean[] newArray(int size) {
            return new TemplateBean[size];
        }
    };
}
