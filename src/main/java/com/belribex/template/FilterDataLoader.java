package com.belribex.template;

import android.content.Context;

import com.belribex.entity.FilterData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

/**
 * Reads a downloaded filter file: its LUT image (chunk type 1xx) and its settings (chunk type 6xx,
 * JSON with "lutIntensity").
 */
public final class FilterDataLoader {
    private FilterDataLoader() {}

    /**
     * Returns null when the file cannot be read.
     */
    public static FilterData load(Context context, String path) {
        FilterData data = new FilterData();
        data.setName(new File(path).getName());
        data.setIntensity(1.0f);
        try {
            for (ChunkFile.Chunk chunk : new KeyedSearchClient(context).readChunks(context, path)) {
                if (chunk.type / 100 == 1) {
                    data.setLutDataId(chunk.chunkId);
                    data.setLutDataType(chunk.type);
                    data.setLutImage(chunk.data);
                } else if (chunk.type / 100 == 6) {
                    JsonObject config = new JsonParser().parse(new String(chunk.data, "UTF-8")).getAsJsonObject();
                    if (config.has("lutIntensity")) {
                        data.setIntensity(config.get("lutIntensity").getAsFloat());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }
}
