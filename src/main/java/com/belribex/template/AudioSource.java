/*
 * Extends AudioDataSource with a time-range setter and a read of PCM bytes into a caller's array.
 */
package com.belribex.template;

/**
 * 提供读取PCM数据的源
 */
public interface AudioSource extends AudioDataSource {

    void setRange(long startUs, long windowUs);

    int read(byte[] buffer, int offset, int count);

    @Override
    void prepare() throws Exception;

}
