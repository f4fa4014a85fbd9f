/*
 * Downloads APK and image files named by URL, then hands each result to the installer or a file
 * viewer. startDownload filters the URL by extension, derives a local file name and sends an
 * intent to this IntentService. onHandleIntent runs on the service's worker thread: it reuses a
 * matching local copy when an MD5 is given, or else enqueues an HTTP download and blocks until its
 * callback reports success or error. A static map of URLs in flight, shared by all calls, drops a
 * URL that is already downloading. APK downloads drive an ongoing progress notification that is
 * cancelled when the download ends.
 */
package com.belribex.templateandroid.service;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.videoapp.kuaidou.R;
import com.belribex.template.AppNotification;
import com.belribex.template.AppNotificationManager;
import com.belribex.template.CipherUtil;
import com.belribex.template.FileCallback;
import com.belribex.template.FileOpener;
import com.belribex.template.FileUtils;
import com.belribex.template.HttpManager;
import com.belribex.template.HttpResponse;
import com.belribex.template.HttpRequest;
import com.belribex.template.IntentUtils;
import com.belribex.template.PathUtils;
import com.belribex.template.Progress;
import com.belribex.template.ToastHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Can be used to download APK and image files of the given URLs. The service stops itself as soon as all
 * downloads are finished.
 */
public class DownLoadService extends IntentService {


    /**
     * Acts as a set of URLs being downloaded, with the URL as both key and value. It is static so
     * it outlives a single intent, is created lazily in startDownloadService, and is consulted in
     * handleActionDownloadFile to skip duplicates.
     */
    private static Map<String, String> pendingDownloads;
    /**
     * Created in onStart on the first APK download of this service instance and reused by
     * onProgress to post percentage updates; it stays null while only images have been downloaded.
     */
    private AppNotification.Builder notificationBuilder;
    private AppNotificationManager notificationManager;

    public DownLoadService() {
        super("DownLoadService");
    }

    /**
     * Only URLs ending in .apk (case-sensitive) or in jpg, png, gif, webp or jpeg (any case) are
     * accepted; any other URL returns without starting the service.
     */
    private static void startDownloadService(final Context context, final String downloadUrl, final String fileMd5) {
        if (pendingDownloads == null) {
            pendingDownloads = new HashMap<>();
        }
        if (downloadUrl.endsWith(".apk") ||
                downloadUrl.toLowerCase().endsWith(".jpg") ||
                downloadUrl.toLowerCase().endsWith(".png") ||
                downloadUrl.toLowerCase().endsWith(".gif") ||
                downloadUrl.toLowerCase().endsWith(".webp") ||
                downloadUrl.toLowerCase().endsWith(".jpeg")) {
        } else {
            return;
        }
        // With no MD5 the name is the last path segment; with one it is the MD5 plus the text from
        // the last dot on, e.g. a URL ending /files/app.apk with MD5 abc gives abc.apk.
        final String fileName = TextUtils.isEmpty(fileMd5) ?
                downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length()) :
                fileMd5 + downloadUrl.substring(downloadUrl.lastIndexOf("."), downloadUrl.length());
        final Intent i = new Intent(context, DownLoadService.class);
        i.setAction("intentservice.action.download");
        i.putExtra("downloadUrl", downloadUrl);
        i.putExtra("downloadMd5", fileMd5);
        i.putExtra("fileName", fileName);
        // Every download started here is marked as an update APK, which selects the update
        // directory for APKs in handleActionDownloadFile.
        i.putExtra("is_update_apk", true);
        i.putExtra("isStatAd", 0);
        i.putExtra("posType", 0);
        i.putExtra("adId", (String) null);
        context.startService(i);
    }

    public static void startDownload(final Context context, final String downloadUrl, final String fileMd5) {
        startDownloadService(context, downloadUrl, fileMd5);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("intentservice.action.download".equals(action)) {
                final String downloadUrl = intent.getStringExtra("downloadUrl");
                final String fileMd5 = intent.getStringExtra("downloadMd5");
                final String fileName = intent.getStringExtra("fileName");
                final boolean isUpdateApk = intent.getBooleanExtra("is_update_apk", false);
                intent.getIntExtra("isStatAd", 0);
                intent.getIntExtra("posType", 0);
                intent.getStringExtra("adId");
                handleActionDownloadFile(this, downloadUrl, fileMd5, fileName, isUpdateApk);
            }
        }
    }

    private void handleActionDownloadFile(final Context context,
                                          final String url,
                                          final String fileMd5,
                                          final String fileName,
                                          final boolean isUpdateApk) {

        // A URL already in the map is still downloading from an earlier intent, so this request is
        // dropped; the map is created by startDownloadService, through which these intents arrive.
        if (pendingDownloads.containsKey(url)) {
            return;
        }
        final String fileDir;
        if (url.endsWith(".apk")) {
            fileDir = isUpdateApk ? PathUtils.getUpdateApkDir(context).getAbsolutePath() :
                    PathUtils.getDownloadApkDir(context).getAbsolutePath();
        } else {
            fileDir = PathUtils.getDownloadImageDir(context).getAbsolutePath();
        }
        File file = new File(fileDir, fileName);
        // A local copy is checked only when an MD5 was given. A matching APK goes straight to the
        // installer and a matching image only shows a toast, with no download in either case; a
        // mismatched update APK is deleted before it is fetched again.
        if (file.exists() && !TextUtils.isEmpty(fileMd5)) {
            if (url.endsWith(".apk")) {
                final String localFileMd5 = CipherUtil.getFileMd5(file);
                if (localFileMd5.equals(fileMd5)) {
                    startInstallActivity(context, file);
                    return;
                } else if (isUpdateApk) {
                    FileUtils.deleteFile(file);
                }
            } else {
                final String localFileMd5 = CipherUtil.getFileMd5(file);
                if (localFileMd5.equals(fileMd5)) {
                    ToastHelper.makeText(context, getString(R.string.dc), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // Registered before the enqueue so a second intent for the same URL is rejected while this
        // one runs; onSuccess and onError both remove it again.
        pendingDownloads.put(url, url);
        // onHandleIntent must not return before the download ends, because the IntentService stops
        // itself once its queue is empty. The latch is released by onSuccess or onError and also
        // makes downloads run one at a time.
        final CountDownLatch finished = new CountDownLatch(1);
        HttpManager.download(url).enqueue(new FileCallback(fileDir, fileName) {
            private String currentUrl;

            @Override
            public final void onStart(HttpRequest<File, ? extends HttpRequest> request) {
                super.onStart(request);
                ToastHelper.makeText(context, getString(R.string.b3), Toast.LENGTH_LONG).show();
                currentUrl = url;
                // The notification is built only for APKs and only once per service instance;
                // currentUrl keeps the URL whose hash code is the id later used to update and
                // cancel it.
                if (notificationManager == null && url.endsWith(".apk")) {
                    notificationManager = AppNotificationManager.from(context);
                    AppNotification.Builder builder = new AppNotification.Builder(getApplicationContext(), (byte) 0)
                            .setOngoing()
                            .setContentTitle(getString(R.string.b3));
                    builder.show();
                    notificationBuilder = builder;
                    notificationManager.notify(url.hashCode(), notificationBuilder.build());
                }
            }

            @Override
            public final void onSuccess(HttpResponse<File> response) {
                pendingDownloads.remove(url);
                finished.countDown();
                if (notificationManager != null && currentUrl != null) {
                    notificationManager.cancel(currentUrl.hashCode());
                }
                final File file = response.body;
                if (file.getName().endsWith(".apk")) {
                    // When an MD5 was given, the downloaded APK must match it; on mismatch the
                    // file is deleted and nothing is installed or reported.
                    if (!TextUtils.isEmpty(fileMd5) && !fileMd5.equals(CipherUtil.getFileMd5(file))) {
                        FileUtils.deleteFile(file);
                        return;
                    }
                    installApk(context, file);
                } else {
                    FileOpener.openFile(context, file);
                    ToastHelper.makeText(context, getString(R.string.dc), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public final void onError(HttpResponse<File> response) {
                super.onError(response);
                pendingDownloads.remove(url);
                finished.countDown();
                if (notificationManager != null && currentUrl != null) {
                    notificationManager.cancel(currentUrl.hashCode());
                }
            }

            @Override
            public final void onProgress(Progress download) {
                super.onProgress(download);
                // Progress is the downloaded share rounded to a whole percent, e.g. 512 of 2048
                // bytes gives 0.25 and so 25%; it is shown only when a notification builder
                // exists.
                final double p = (double) download.downloaded / (double) download.total;
                final int percent = (int) Math.round(100.0 * p);
                if (notificationBuilder != null) {
                    notificationBuilder.setContentText(String.valueOf(percent) + "%").setProgress(percent);
                    if (currentUrl != null) {
                        notificationManager.notify(currentUrl.hashCode(), notificationBuilder.build());
                    }
                }
            }
        });
        try {
            finished.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so it stays visible to the caller; the download itself
            // is not cancelled.
            Thread.currentThread().interrupt();
        }
    }

    public static void installApk(Context context, File apkFile) {
        startInstallActivity(context, apkFile);
    }

    /**
     * Opens a viewer for the file with the APK MIME type. FLAG_ACTIVITY_NEW_TASK is needed because
     * the context may be a service rather than an activity.
     */
    private static void startInstallActivity(Context context, File apkFile) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Uri uri = Uri.parse(apkFile.getAbsolutePath());
        // An absolute path starts with a slash, so the parsed Uri has no scheme and the file
        // branch is taken; the other branch handles a path that parses with a scheme.
        if (uri.getScheme() == null) {
            IntentUtils.setFileData(intent, "application/vnd.android.package-archive", apkFile);
        } else {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        try {
            // When no activity can handle the intent, the exception is caught and nothing is
            // shown.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
