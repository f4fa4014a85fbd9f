/*
 * Holds one slot of a media cart: a resource name, a required type and a layer duration fixed at
 * construction, plus a media item attached later through the setter. Equality and hashing use only
 * the resource name, so cart slots can be looked up in lists, sets or maps by that name alone.
 */
package com.belribex.templateandroid.entity.media;

/**
 * 购物车中的媒体信息
 */
public class MediaCartInfo {
    /**
     * Null until setMediaInfo is called; nothing here fills it in.
     */
    private MediaInfo mediaInfo;

    // 资源标识
    private String resName;
    // 要求提供类型
    private int requireType;
    // 图层时长
    private long layerDuration = -1;

    public MediaCartInfo(String resName, int requireType, long layerDuration) {
        this.resName = resName;
        this.requireType = requireType;
        this.layerDuration = layerDuration;
    }

    public String getResName() {
        return resName;
    }

    public int getRequireType() {
        return requireType;
    }

    public long getLayerDuration() {
        return layerDuration;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Only resName is compared, so two slots that share a name but differ in requireType,
        // layerDuration or attached media are still equal. Two slots whose names are both null are
        // also equal.
        MediaCartInfo info = (MediaCartInfo) o;

        if (resName != null) {
            return resName.equals(info.resName);
        } else {
            return info.resName == null;
        }
    }

    @Override
    public int hashCode() {
        return resName != null ? resName.hashCode() : 0;
    }
}
