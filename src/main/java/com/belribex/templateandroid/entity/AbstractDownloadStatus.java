/*
 * Holds a download state code and a progress value for a downloadable item, and leaves subclasses
 * to supply, for each index, the source URL, the local save directory and the expected MD5. The
 * state codes run from 0 to 5, each one more than the one before.
 */
package com.belribex.templateandroid.entity;

import android.content.Context;

import java.io.Serializable;

public abstract class AbstractDownloadStatus implements IBean, Serializable {
    private static final long serialVersionUID = -1016647338062021384L;

    /**
     * 下载状态未知
     */
    public static final int NONE = 0;
    /**
     * 等待下载
     */
    public static final int WAITING = NONE + 1;
    /**
     * 正在下载
     */
    public static final int LOADING = WAITING + 1;
    /**
     * 已暂停下载
     */
    public static final int PAUSE = LOADING + 1;
    /**
     * 下载失败
     */
    public static final int ERROR = PAUSE + 1;
    /**
     * 下载完毕
     */
    public static final int FINISH = ERROR + 1;


    /**
     * Starts at NONE (0); the setter stores any int, so values outside 0 to 5 are kept as given.
     */
    private int mDownLoadStatus = NONE;
    private float mProgress = 0;

    public int getDownLoadStatus() {
        return mDownLoadStatus;
    }

    public void setDownLoadStatus(int downLoadStatus) {
        this.mDownLoadStatus = downLoadStatus;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
    }

    public abstract String getUrl(int index);

    public abstract String getSavePath(Context context, int index);

    public abstract String getMd5(int index);
}
