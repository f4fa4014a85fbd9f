/*
 * Shares videos and links to targets named by the nested SharePlatform enum. shareToPlatform sends
 * a local video straight to an installed app through an explicit ACTION_SEND intent or opens the
 * system chooser for MORE. For WEIBO, PYQ and QZONE it instead uploads video and cover on a
 * background thread, asks BelribexApi for a share URL and passes that URL to shareMedia.
 * shareVideo and shareMedia both go through shareWithUmeng, which builds a web media item for an
 * Umeng ShareAction or opens a text chooser, and results come back through createShareListener to
 * the caller's ShareListener.
 */
package com.belribex.template;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.GetShareVideoBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.YunUploadResult;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public final class ShareHelper {

    /**
     * 分享已保存的分享链接
     *
     * @param activity
     * @param sharePlatform
     * @param listener
     */
    public static void shareVideo(final Activity activity, final SharePlatform sharePlatform, final ShareListener listener) {
        // getInstance has to run before the static getShareUrl, since it is what assigns the
        // shared preferences field.
        final AppPreferences preferences = AppPreferences.getInstance(activity);
        String shareUrl = preferences.getShareUrl();
        // A null or empty saved URL falls back to a string resource.
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = activity.getResources().getString(R.string.dy);
        }
        // The title is a format resource filled with a second resource; description and content
        // come from two more resources, and the listener is wrapped so Umeng callbacks reach it.
        shareWithUmeng(activity, shareUrl, String.format(Locale.getDefault(), activity.getResources().getString(R.string.e7), activity.getResources().getString(R.string.ah)), activity.getResources().getString(R.string.e0), activity.getResources().getString(R.string.e2), sharePlatform, createShareListener(listener));
    }

    /**
     * 分享到sharePlatform
     *
     * @param activity
     * @param videoPath
     * @param coverPath
     * @param sharePlatform
     * @param listener
     * @param urlCallback
     */
    public static void shareToPlatform(final Activity activity, final String videoPath, final String coverPath, final SharePlatform sharePlatform,
                                       final ShareListener listener, final ShareUrlCallback urlCallback) {
        // onStart is posted to the UI thread up front only for the direct-app and chooser cases;
        // WEIBO, PYQ and QZONE report their start later from the upload path or the share
        // callbacks.
        switch (sharePlatform) {
            case QQ:
            case WECHAT:
            case MORE:
            case KUAISHOU:
            case DOUIYIN:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Starts true so only the WECHAT, QQ, KUAISHOU and DOUIYIN cases can turn it false; MORE
        // and the upload cases never reach onFailure here.
        boolean findApp = true;
        switch (sharePlatform) {
            case WECHAT:
                // For example, if no ACTION_SEND video activity of this package has a name
                // containing the given class name, this returns false and onFailure is posted
                // below.
                findApp = shareVideoToApp(activity, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", videoPath);
                break;
            case QQ:
                findApp = shareVideoToApp(activity, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", videoPath);
                break;
            case KUAISHOU:
                findApp = shareVideoToApp(activity, "com.smile.gifmaker", "com.yxcorp.gifshow.activity.UriRouterActivity", videoPath);
                break;
            case DOUIYIN:
                findApp = shareVideoToApp(activity, "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.share.SystemShareActivity", videoPath);
                break;
            case WEIBO:
            case PYQ:
            case QZONE:
                // Returns immediately; the upload, the URL request and the share continue on a new
                // thread.
                uploadAndShareVideo(activity, videoPath, coverPath, sharePlatform, listener, urlCallback);
                break;
            case MORE:
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                // The chooser is started for result with request code 1111, and findApp stays true
                // even if the user backs out.
                activity.startActivityForResult(Intent.createChooser(intent, "Share"), 1111);
                break;
            default:
                break;
        }
        // Posted to the UI thread so the listener runs there, as onStart does above.
        if (!findApp) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            });
        }
    }

    /**
     * 上传视频封面  触发分享逻辑
     *
     * @param activity
     * @param videoPath
     * @param coverPath
     * @param sharePlatform
     * @param listener
     * @param urlCallback
     */
    private static void uploadAndShareVideo(final Activity activity, final String videoPath, final String coverPath, final SharePlatform sharePlatform, final ShareListener listener, final ShareUrlCallback urlCallback) {
        // A separate thread is needed because uploadVideoAndCover blocks on a latch until both
        // uploads finish.
        new Thread(new Runnable() {
            public final void run() {
                // Index 0 tracks the video upload and index 1 the cover; both start false and are
                // set by the upload callbacks.
                final boolean[] success = new boolean[2];
                String[] urls = uploadVideoAndCover(activity, videoPath, coverPath, success);
                // The share URL is requested only when both uploads succeeded; a single failure
                // takes the else branch.
                if (success[0] && success[1]) {
                    RequestParams params = new RequestParams();
                    // urls[0] is sent as the "url" parameter and urls[1] as "image".
                    params.put("url", urls[0], new boolean[0]);
                    params.put("image", urls[1], new boolean[0]);
                    BelribexApi.getShareVideo(activity, getClass().getSimpleName(), params, new NetCallback<NetBean<GetShareVideoBean>>() {

                        @Override
                        public void onSuccess(HttpResponse<NetBean<GetShareVideoBean>> response) {
                            super.onSuccess(response);
                            String shareUrl = response.body.getData().getShareUrl();
                            // The server's share URL reaches urlCallback before sharing starts, so
                            // the caller gets it even if the share is later cancelled.
                            if (urlCallback != null) {
                                urlCallback.onShareUrlReceived(shareUrl);
                            }
                            shareMedia(activity, shareUrl, sharePlatform, listener);
                        }

                        @Override
                        public void onError(HttpResponse<NetBean<GetShareVideoBean>> response) {
                            super.onError(response);
                            // On a failed request the listener gets onStart and then
                            // onNetworkError, and nothing is shared.
                            if (listener != null) {
                                listener.onStart();
                                new NetworkErrorException("\u83b7\u53d6\u5206\u4eab\u94fe\u63a5\u5931\u8d25");
                                listener.onNetworkError();
                            }
                        }
                    });
                } else if (listener != null) {
                    // This code runs on the worker thread, so the listener calls are posted to the
                    // UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onStart();
                            new NetworkErrorException("\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25");
                            listener.onNetworkError();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 上传视频和封面到云端 返回文件URL
     * @param activity
     * @param videoPath
     * @param coverPath
     * @param success
     * @return
     */
    static String[] uploadVideoAndCover(final Activity activity, final String videoPath, final String coverPath, final boolean[] success) {
        // urls[0] holds what the video upload returns and urls[1] what the cover upload returns.
        final String[] urls = new String[2];
        // The count of 2 matches the two uploads; each callback counts down in onFinish, so
        // success and error both release the wait.
        final CountDownLatch latch = new CountDownLatch(2);
        //上传视频文件  并返回允许访问的URL
        urls[0] = CloudUploader.upload(activity, videoPath, "sharevideo/2/video/clips", new UploadCallback<YunUploadResult>(){

            @Override
            public void onSuccess(HttpResponse<YunUploadResult> response) {
                super.onSuccess(response);
                // A response with a code other than 200 is treated as an error, leaving success[0]
                // false.
                if (200 != response.getCode()) {
                    this.onError(response);
                } else {
                    success[0] = true;
                }
            }

            @Override
            public void onError(HttpResponse<YunUploadResult> response) {
                super.onError(response);
                success[0] = false;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                latch.countDown();
            }
        });
        //上传视频封面 并返回图片URL
        urls[1] = CloudUploader.upload(activity, coverPath, "sharevideo/2/photo/cover", new UploadCallback<YunUploadResult>(){

            @Override
            public void onSuccess(HttpResponse<YunUploadResult> response) {
                super.onSuccess(response);
                if(200 != response.getCode()) {
                    this.onError(response);
                } else {
                    success[1] = true;
                }
            }

            @Override
            public void onError(HttpResponse<YunUploadResult> response) {
                super.onError(response);
                success[1] = false;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                latch.countDown();
            }
        });
        // Blocks the calling thread until both onFinish calls arrive; if the thread is interrupted
        // the URLs are returned at once, and any flag not yet set reads as false, so the caller
        // reports an upload failure.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return urls;
    }


    /**
     * 原封不动用友盟的分享接口。。。
     * @param activity
     * @param url
     * @param sharePlatform
     * @param listener
     */
    public static void shareMedia(final Activity activity, final String url, final SharePlatform sharePlatform, final ShareListener listener) {
        // Shares like shareVideo, but with its own title format, description and content resources
        // and with the URL given by the caller.
        shareWithUmeng(activity, url,
                String.format(Locale.getDefault(), activity.getResources().getString(R.string.e8), activity.getResources().getString(R.string.ah))
        ,activity.getResources().getString(R.string.e1),
                activity.getResources().getString(R.string.e3),
                sharePlatform, createShareListener(listener));
    }

    private static void shareWithUmeng(final Activity activity, final String shareUrl, String title, String desc, String content, final SharePlatform sharePlatform, final UMShareListener listener) {
        // PYQ, QZONE, WECHAT and QQ share web media to the mapped Umeng platform; WEIBO maps to
        // SINA and also attaches content as text; MORE opens a plain-text chooser; DOUIYIN and
        // KUAISHOU share nothing here.
        switch (sharePlatform) {
            case PYQ:
            case QZONE:
            case WECHAT:
            case QQ: {
                com.belribex.template.SharePlatform platform = toUmengPlatform(sharePlatform);
                new ShareAction(activity).setPlatform(platform).withMedia(buildShareMedia(activity, shareUrl, title, desc)).setCallback(listener).share();
                break;
            }
            case WEIBO:
                new ShareAction(activity).setPlatform(com.belribex.template.SharePlatform.SINA).withMedia(buildShareMedia(activity, shareUrl, title, desc)).withText(content).setCallback(listener).share();
                break;
            case MORE:
                activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        // The platform passed here is QQ, because toUmengPlatform maps MORE to its
                        // default.
                        listener.onStart(toUmengPlatform(sharePlatform));
                        ShareHelper.shareText(activity, shareUrl);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the URL as web media with the given title and description and a ShareImage thumbnail
     * built from the context.
     */
    private static ShareWebMedia buildShareMedia(Context context, String shareUrl, String title, String description) {
        ShareWebMedia media = new ShareWebMedia(shareUrl);
        media.setTitle(title);
        media.setDescription(description);
        media.setThumb(new ShareImage(context));
        return media;
    }

    /**
     * Sends the URL as plain text through the system chooser; no result or callback comes back
     * from it.
     */
    static void shareText(Activity activity, String shareUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Looks for an ACTION_SEND video handler in the given package whose activity name contains
     * className and starts it with the file as EXTRA_STREAM; returns false without starting
     * anything when none matches.
     */
    private static boolean shareVideoToApp(Activity activity, String packageName, String className, String videoPath) {
        boolean find = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        PackageManager mPackageManager = activity.getPackageManager();
        // Only activities accepting the default category are listed.
        List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Iterator<ResolveInfo> iterator = resolveInfoList.iterator();
        while (iterator.hasNext()) {
            ResolveInfo info = iterator.next();
            // The class name is matched as a substring, so any activity whose name contains it
            // passes; the first match ends the loop.
            if ((info.activityInfo.packageName.equals(packageName) && info.activityInfo.name.contains(className))) {
                find = true;
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                intent.setPackage(info.activityInfo.packageName);
                // setClassName makes the intent explicit, so the system chooser is not shown.
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
        if (find) {
            activity.startActivity(intent);
        }
        return find;
    }

    /**
     * Adapts Umeng callbacks to a ShareListener and does nothing for a null listener; onResult and
     * onCancel pass the platform through toShareChannel, while onStart and onError call it but
     * drop its result.
     */
    private static UMShareListener createShareListener(final ShareListener listener) {
        return new UMShareListener() {
            @Override
            public final void onStart(com.belribex.template.SharePlatform platform) {
                if (listener != null) {
                    toShareChannel(platform);
                    listener.onStart();
                }
            }

            @Override
            public final void onResult(com.belribex.template.SharePlatform platform) {
                if (listener != null) {
                    // For example, a SINA result reaches the listener as WEIBO, and WEIXIN_CIRCLE
                    // as PYQ.
                    listener.onResult(toShareChannel(platform));
                }
            }

            @Override
            public final void onError(com.belribex.template.SharePlatform platform, Throwable throwable) {
                if (listener != null) {
                    toShareChannel(platform);
                    listener.onNetworkError();
                }
            }

            @Override
            public final void onCancel(com.belribex.template.SharePlatform platform) {
                if (listener != null) {
                    listener.onCancel(toShareChannel(platform));
                }
            }

        };
    }

    /**
     * Any platform not listed here becomes MORE.
     */
    static SharePlatform toShareChannel(com.belribex.template.SharePlatform platform) {
        switch (platform) {
            case WEIXIN:
                return SharePlatform.WECHAT;
            case SINA:
                return SharePlatform.WEIBO;
            case QZONE:
                return SharePlatform.QZONE;
            case WEIXIN_CIRCLE:
                return SharePlatform.PYQ;
            case QQ:
                return SharePlatform.QQ;
            default:
                return SharePlatform.MORE;
        }
    }

    /**
     * The default returns QQ, so MORE, DOUIYIN and KUAISHOU all map to QQ.
     */
    static com.belribex.template.SharePlatform toUmengPlatform(SharePlatform sharePlatform) {
        switch (sharePlatform) {
            case WECHAT:
                return com.belribex.template.SharePlatform.WEIXIN;
            case WEIBO:
                return com.belribex.template.SharePlatform.SINA;
            case QZONE:
                return com.belribex.template.SharePlatform.QZONE;
            case PYQ:
                return com.belribex.template.SharePlatform.WEIXIN_CIRCLE;
            case QQ:
                return com.belribex.template.SharePlatform.QQ;
            default:
                return com.belribex.template.SharePlatform.QQ;
        }
    }

    /**
     * Receives the server-issued share URL on the upload path, before the share itself starts.
     */
    public interface ShareUrlCallback {
        void onShareUrlReceived(String url);
    }

    /**
     * onFailure is called only by shareToPlatform when the target app activity is not found;
     * onResult and onCancel receive the platform already mapped back to this enum.
     */
    public interface ShareListener {
        void onStart();

        void onFailure();

        void onResult(SharePlatform platform);

        void onCancel(SharePlatform platform);

        void onNetworkError();
    }

    /**
     * Targets the caller chooses; toUmengPlatform and toShareChannel convert them to and from the
     * platform type used by ShareAction.
     */
    public enum SharePlatform {
        MORE, DOUIYIN, KUAISHOU, WECHAT, PYQ, QQ, WEIBO, QZONE
    }
}
