package com.belribex.template;

import android.content.Context;

import com.belribex.entity.FilterData;

import java.io.File;
import java.io.IOException;

/**
 * Reads a downloaded filter file: its LUT image is the chunk of category 1.
 */
public final class FilterDataLoader {
    private FilterDataLoader() {}

    /**
     * Returns null when the file cannot be read.
     */
    public static FilterData load(Context context, String path) {
        FilterData data = new FilterData();
        data.setName(new File(path).getName());
        try {
            for (ChunkFile.Chunk chunk : new KeyedSearchClient(context).readChunks(context, path)) {
                if (chunk.type / 100 == 1) {
                    data.setLutDataId(chunk.chunkId);
                    data.setLutDataType(chunk.type);
                    data.setLutImage(chunk.data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }
}
