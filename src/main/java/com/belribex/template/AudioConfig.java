/*
 * Format of an audio track: sample rate, channels, PCM encoding and duration in µs.
 */
package com.belribex.template;

public final class AudioConfig {
    /**
     * mimeType is package-private and left out of toString, unlike the public fields.
     */
    String mimeType;        // 音频类型
    public int sampleRate;  // 采样率
    public int channels;    // 采样通道
    public int encoding;    // 采样格式
    public long durationUs; // 一共长度

    @Override
    public final String toString() {
        return "AudioInfo{sampleRate=" + sampleRate + ", channels=" + channels + ", encoding=" + encoding + ", durationUs=" + durationUs + "}";
    }
}
