package com.belribex.template;

/**
 * Frame source over encoded frame images (rows) with one delay in ms per frame (values).
 */
public class ByteMatrix extends SequenceImage {
    public ByteMatrix(byte[][] rows, int[] values) {
        super(rows, values);
    }
}
