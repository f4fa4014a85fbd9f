/*
 * convertResponse streams the body into a ".part" file beside the target. Whenever the whole
 * percent changes, it posts progress to the main thread through HttpManager. It then moves the
 * part file into place, and the returned File is what JsonCallback delivers. Subclasses override
 * onProgress.
 */
package com.belribex.template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback of a download: writes the reply to dir/fileName on the worker thread and reports
 * progress on the main thread. The body it delivers is the written file.
 */
public class FileCallback extends JsonCallback<File> {
    private final String dir;
    private final String fileName;

    public FileCallback(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
    }

    public void onProgress(Progress progress) {
    }

    @Override
    File convertResponse(Response response) throws Exception {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(folder, fileName);
        // Writing to a separate file keeps a partial download from appearing under the final name.
        File part = new File(folder, fileName + ".part");
        ResponseBody body = response.body();
        // contentLength is -1 when unknown; percent then stays -1, equal to the initial
        // lastPercent, so no progress is posted.
        long total = body.contentLength();
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Example: 8192 of 81920 bytes is 10%; later reads inside the same percent post
                // nothing.
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    postProgress(new Progress(done, total));
                }
            }
        }
        // An existing target is deleted before the rename; if either step fails the part file is
        // removed and the download fails.
        if (target.exists() && !target.delete() || !part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot write " + target);
        }
        return target;
    }

    private void postProgress(final Progress progress) {
        HttpManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                onProgress(progress);
            }
        });
    }
}
