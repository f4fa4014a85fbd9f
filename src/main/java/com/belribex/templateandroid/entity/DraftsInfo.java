/*
 * Immutable summary of one saved draft: its path, last edited time, name and cover URL, all fixed
 * by the constructor, with no setters.
 */
package com.belribex.templateandroid.entity;

public class DraftsInfo {
    private String draftsPath;
    /**
     * A long taken as given from the caller; no unit is enforced here.
     */
    private long editedTime;
    private String name;
    private String coverUrl;

    public DraftsInfo(String draftsPath, long editedTime, String name, String coverUrl) {
        this.draftsPath = draftsPath;
        this.editedTime = editedTime;
        this.name = name;
        this.coverUrl = coverUrl;
    }

    public String getDraftsPath() {
        return draftsPath;
    }

    public long getEditedTime() {
        return editedTime;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

}
