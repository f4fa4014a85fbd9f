package com.belribex.templateandroid.entity;

/**
 * One frame of a frame-sequence sticker: its chunk id and image bytes.
 */
public class SequenceBean {
    private final int id;
    private final byte[] bytes;

    public SequenceBean(int id, byte[] bytes) {
        this.id = id;
        this.bytes = bytes;
    }

    public int getId() {
        return id;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
