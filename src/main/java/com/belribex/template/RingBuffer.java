/*
 * Byte ring buffer between one writer (the decoder thread) and one reader (the mixer). Its
 * methods lock the buffer itself, the monitor its users wait on.
 */
package com.belribex.template;

final class RingBuffer {
    /** Larger than the biggest read (50 ms of 192 kHz 8-channel float PCM). */
    private static final int CAPACITY = 1 << 19;

    private final byte[] data;
    private int readPos;
    private int count;

    RingBuffer() {
        this(CAPACITY);
    }

    RingBuffer(int capacity) {
        data = new byte[capacity];
    }

    synchronized int freeSpace() {
        return data.length - count;
    }

    synchronized int available() {
        return count;
    }

    synchronized boolean write(byte[] src, int len) {
        if (len > data.length - count) {
            return false;
        }
        int writePos = (readPos + count) % data.length;
        int first = Math.min(len, data.length - writePos);
        System.arraycopy(src, 0, data, writePos, first);
        System.arraycopy(src, first, data, 0, len - first);
        count += len;
        return true;
    }

    synchronized boolean read(byte[] dst, int off, int len) {
        if (len > count) {
            return false;
        }
        int first = Math.min(len, data.length - readPos);
        System.arraycopy(data, readPos, dst, off, first);
        System.arraycopy(data, 0, dst, off + first, len - first);
        readPos = (readPos + len) % data.length;
        count -= len;
        return true;
    }

    synchronized void clear() {
        readPos = 0;
        count = 0;
    }
}
