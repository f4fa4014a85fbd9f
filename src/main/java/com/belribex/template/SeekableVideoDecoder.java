package com.belribex.template;

/**
 * Adds time-based advancing, position and duration queries, and flushing to MediaProbe.
 */
public interface SeekableVideoDecoder extends MediaProbe {

    boolean advanceTo(long timeUs);

    long getCurrentUs();

    long getDurationUs();

    void flush();
}
