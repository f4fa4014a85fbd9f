package com.belribex.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void writesAndReadsAcrossTheEndAndRefusesWhatDoesNotFit() {
        RingBuffer ring = new RingBuffer(8);
        assertTrue(ring.write(new byte[]{1, 2, 3, 4, 5, 6}, 6));
        byte[] head = new byte[4];
        assertTrue(ring.read(head, 0, 4));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, head);

        // 2 bytes left at positions 4..5; 5 more wrap past the end of the 8-byte store.
        assertTrue(ring.write(new byte[]{7, 8, 9, 10, 11}, 5));
        assertEquals(7, ring.available());
        assertEquals(1, ring.freeSpace());
        assertFalse(ring.write(new byte[]{12, 13}, 2));

        byte[] rest = new byte[9];
        assertFalse(ring.read(rest, 2, 8));
        assertTrue(ring.read(rest, 2, 7));
        assertArrayEquals(new byte[]{0, 0, 5, 6, 7, 8, 9, 10, 11}, rest);
        assertEquals(0, ring.available());

        ring.write(new byte[]{1}, 1);
        ring.clear();
        assertEquals(8, ring.freeSpace());
    }

    @Test
    public void defaultCapacityHoldsTheLargestRead() {
        // The mixer reads 50 ms per chunk; the ring must hold more than that or reader and
        // decoder wait on each other for ever (192 kHz, 8 channels, 32-bit float).
        assertTrue(new RingBuffer().freeSpace() > MediaCodecUtils.bufferSize(50000, 192000, 8, 32));
    }
}
