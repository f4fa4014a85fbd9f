package com.belribex.template;

/**
 * Download progress: bytes so far, bytes in all (-1 when unknown) and their fraction 0..1.
 */
public class Progress {
    public long downloaded;
    public long total;
    public float percent;

    public Progress(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
        this.percent = total > 0 ? (float) downloaded / total : 0f;
    }
}
