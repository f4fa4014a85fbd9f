/*
 * Holds one audio clip: a file path, the range of that file to use, where and how long it sits on
 * the output timeline, a looping flag and a volume. Times are microseconds, and a length of -1
 * means unknown. The second constructor copies every field.
 */
package com.belribex.template;

public class AudioClipInfo {
    String path;
    long sourceStart;
    long sourceDuration;
    long timelineStart;
    long timelineDuration;
    int looping;
    float volume;

    public AudioClipInfo(String path, long sourceStart, long sourceDuration, long timelineStart, long timelineDuration, int looping, float volume) {
        this.path = path;
        this.sourceStart = sourceStart;
        this.sourceDuration = sourceDuration;
        this.timelineStart = timelineStart;
        this.timelineDuration = timelineDuration;
        this.looping = looping;
        this.volume = volume;
    }

    public AudioClipInfo(AudioClipInfo from) {
        this.path = from.path;
        this.sourceStart = from.sourceStart;
        this.sourceDuration = from.sourceDuration;
        this.timelineStart = from.timelineStart;
        this.timelineDuration = from.timelineDuration;
        this.looping = from.looping;
        this.volume = from.volume;
    }
}
