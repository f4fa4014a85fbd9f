/*
 * Groups the media items of one bucket. addPhoto and addVideo append MediaInfo entries to a list
 * that is created once and never replaced, so getMediaList returns that live list and getPathList
 * a fresh snapshot of its paths. equals and hashCode look only at the bucket id, so two
 * directories with the same id but different names or items count as the same, for example in a
 * set.
 */
package com.belribex.templateandroid.entity.media;

import java.util.ArrayList;
import java.util.List;

/**
 * A media bucket (album) with its photos and videos; two directories are equal when their bucket
 * ids are.
 */
public class MediaDirectory {
    private String id;
    private String name;
    private String coverPath;
    private long dateAdded;
    /**
     * Final and created here, so getMediaList always returns this same list, never null.
     */
    private final List<MediaInfo> mediaList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void addPhoto(int id, String path, long dateAdded) {
        mediaList.add(new MediaInfo(id, path, dateAdded));
    }

    /**
     * Unlike addPhoto, passes true, which marks the entry as a video, and passes its duration.
     */
    public void addVideo(int id, String path, long dateAdded, long duration) {
        mediaList.add(new MediaInfo(id, path, dateAdded, true, duration));
    }

    public List<MediaInfo> getMediaList() {
        return mediaList;
    }

    /**
     * Builds a new list in insertion order; changing it does not touch mediaList.
     */
    public List<String> getPathList() {
        List<String> paths = new ArrayList<>();
        for (MediaInfo info : mediaList) {
            paths.add(info.getPath());
        }
        return paths;
    }

    public int getListSize() {
        return mediaList.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaDirectory)) {
            return false;
        }
        String otherId = ((MediaDirectory) o).id;
        // Two directories whose ids are both null are equal.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, with 0 for null, so equal directories always share a hash.
        return id == null ? 0 : id.hashCode();
    }
}
