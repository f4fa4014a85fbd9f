/*
 * Gives ChunkDecryptor six key arrays and otherwise leaves chunk lookup and reading to it. Each
 * getter allocates its array on the first call and returns that same instance afterwards. Whatever
 * a caller or the superclass writes into an array therefore persists for later calls.
 */
package com.belribex.template;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public final class KeyedSearchClient extends ChunkDecryptor {
    private Context appContext;

    private byte[] keyBytes1;
    private byte[] keyBytes2;
    private byte[] keyBytes3;
    private byte[] keyBytes4;
    private byte[] keyBytes5;
    private byte[] keyBytes6;

    public KeyedSearchClient(Context context) {
        appContext = context;
    }

    /**
     * Lengths are fixed: A, B, C and E are 16 bytes, D is 48 and F is 32.
     */
    @Override
    public final byte[] getKeyA() {
        if (keyBytes1 != null)
            return keyBytes1;
        keyBytes1 = new byte[16];
        return keyBytes1;
    }

    @Override
    public final byte[] getKeyB() {
        if (keyBytes2 != null)
            return keyBytes2;
        keyBytes2 = new byte[16];
        return keyBytes2;
    }

    @Override
    public final byte[] getKeyC() {
        if (keyBytes3 != null)
            return keyBytes3;
        keyBytes3 = new byte[16];
        return keyBytes3;
    }

    @Override
    public final byte[] getKeyD() {
        if (keyBytes4 != null)
            return keyBytes4;
        keyBytes4 = new byte[48];
        return keyBytes4;
    }

    @Override
    public final byte[] getKeyE() {
        if (keyBytes5 != null)
            return keyBytes5;
        keyBytes5 = new byte[16];
        return keyBytes5;
    }

    @Override
    public final byte[] getKeyF() {
        if (keyBytes6 != null)
            return keyBytes6;
        keyBytes6 = new byte[32];
        return keyBytes6;
    }

    /**
     * Both overrides only pass their arguments to the superclass; appContext is stored by the
     * constructor but not read here.
     */
    @Override
    public final ChunkFile.Chunk findChunk(Context context, String videoId, int quality, int segmentIndex) throws IOException {
        return super.findChunk(context, videoId, quality, segmentIndex);
    }

    @Override
    public final List<ChunkFile.Chunk> readChunks(Context context, String videoId) throws IOException {
        return super.readChunks(context, videoId);
    }
}
