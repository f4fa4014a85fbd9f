/*
 * Pairs a category's id and name with its MusicBean list, with plain getters and setters. Being
 * Serializable, the whole category, list included, can be written out, which works because
 * MusicBean is Serializable too.
 */
package com.belribex.templateandroid.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A music category and its music.
 */
public class MusicCategoryBean implements IBean, Serializable {
    private static final long serialVersionUID = 1L;

    private String categoryId;
    private String categoryName;
    /**
     * The list is stored and returned as given, not copied, so callers share it.
     */
    private List<MusicBean> musicList;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<MusicBean> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<MusicBean> musicList) {
        this.musicList = musicList;
    }
}
