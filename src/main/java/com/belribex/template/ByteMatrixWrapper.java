/*
 * Passes rows and values to ByteMatrix and also keeps its own reference to the rows array.
 */
package com.belribex.template;

public final class ByteMatrixWrapper extends ByteMatrix {
    private byte[][] bytes;

    public ByteMatrixWrapper(byte[][] rows, int[] values) {
        super(rows, values);
        this.bytes = rows;
    }
}
