package com.belribex.template;

import java.io.File;

/**
 * Listener of BelribexApi.downloadFile: onFileReady on the download's worker thread once the file
 * is written and its MD5 matches, then onComplete on the main thread; onFailure on the main thread
 * with the failed reply (status 0 when the server was not reached).
 */
public abstract class DownloadListener {

    public void onFileReady(File file) {
    }

    public void onComplete(File file) {
    }

    public void onFailure(HttpResponse error) {
    }
}
