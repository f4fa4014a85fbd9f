package com.belribex.templateandroid.entity.media;

/**
 * The picker grid's mark on a picked item: the row it is shown in and how many times it was
 * picked.
 */
public class MediaItemStatus {
    private int position;
    private int count = 1;

    public MediaItemStatus(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
