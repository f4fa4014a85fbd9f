/*
 * Controls shared by audio and video sources: pick a file, set looping, run a blocking decode,
 * seek during it, and request a stop from another thread.
 */
package com.belribex.template;

import java.io.File;

public interface MediaControl {
    /**
     * 设置源文件
     * @param path 媒体文件路径
     */
    void setSource(File path);

    /**
     * 设置是否循环
     */
    void setLooping(boolean loop);

    /**
     * 开始解码，阻塞式
     */
    void prepare() throws Exception;

    /**
     * 时间跳转
     *
     * @param timestamp 时间戳
     * @param mode      当前模式
     * @param flush     是否刷新
     */
    void seekTo(long timestamp, int mode, boolean flush) throws IllegalStateException;

    /**
     * 停止解码
     */
    void stop();
}
