/*
 * One music entry that also serves as a download target and a statistics item. getUrl, getSavePath
 * and getMd5 ignore the index and always give musicUrl, the music folder and md5, so the entry is
 * a single file. getStatId and getStatType report the entry as musicId with the type "music". copy
 * builds a new bean from the backend fields only.
 */
package com.belribex.templateandroid.entity;

import android.content.Context;

import com.belribex.template.PathUtils;

import java.io.Serializable;

/**
 * A piece of music of the music list; its file is musicUrl, saved in the music folder under md5.
 */
public class MusicBean extends AbstractDownloadStatus implements IBean, IStatBean, Serializable {
    /**
     * Fixed so that serialized music beans stay readable while the field list stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String musicId;
    private String musicName;
    private String singer;
    private String preview;
    private String duration;
    private String musicUrl;
    private String enable;
    private int isCollect;
    /**
     * Public, unlike the other fields, so it can be set without a setter; getMd5 returns it for
     * the download check.
     */
    public String md5;
    /**
     * Transient, so a serialized and restored bean always comes back with listening false.
     */
    private transient boolean listening;

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getEnable() {
        return enable;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public boolean isListening() {
        return listening;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    /**
     * Copies only the nine backend fields; listening and any state kept by AbstractDownloadStatus
     * keep their defaults in the copy.
     */
    public MusicBean copy() {
        MusicBean bean = new MusicBean();
        bean.musicId = musicId;
        bean.musicName = musicName;
        bean.singer = singer;
        bean.preview = preview;
        bean.duration = duration;
        bean.musicUrl = musicUrl;
        bean.enable = enable;
        bean.isCollect = isCollect;
        bean.md5 = md5;
        return bean;
    }

    /**
     * The index is ignored because a music entry has one file; every index gives musicUrl.
     */
    @Override
    public String getUrl(int index) {
        return musicUrl;
    }

    @Override
    public String getSavePath(Context context, int index) {
        return PathUtils.getMusicDir(context);
    }

    @Override
    public String getMd5(int index) {
        return md5;
    }

    @Override
    public String getStatId() {
        return musicId;
    }

    @Override
    public String getStatType() {
        return "music";
    }
}
