/*
 * Wraps each backend endpoint as a static method. Each one builds or takes a RequestParams, adds
 * the token when one exists, joins its path onto the resolved base URL, and hands the tagged
 * request to HttpManager with the caller's callback. Results come back only through those
 * callbacks. downloadFile does not go through get or post: it fetches the bean's URL directly,
 * sends no token, names the file by MD5 and checks that MD5 before reporting.
 */
package com.belribex.template;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.belribex.templateandroid.entity.AbstractDownloadStatus;
import com.belribex.templateandroid.entity.AppUpdateInfoResult;
import com.belribex.templateandroid.entity.CollectTemplateBean;
import com.belribex.templateandroid.entity.FilterCategoryBean;
import com.belribex.templateandroid.entity.GetShareVideoBean;
import com.belribex.templateandroid.entity.GlobalConfigBean;
import com.belribex.templateandroid.entity.HomeBean;
import com.belribex.templateandroid.entity.MusicCategoryBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SocialTokenBean;
import com.belribex.templateandroid.entity.StickerBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateStatusBean;
import com.belribex.templateandroid.entity.TextStyleBean;
import com.videoapp.kuaidou.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Response;

/**
 * The backend's calls. The base URL is the string resource base_url, or the system property
 * belribex.base_url when set. The sign-in token goes with every call.
 */
public final class BelribexApi {
    /**
     * Setting this system property points every get and post call at another server without
     * changing resources; an empty value is ignored.
     */
    public static final String BASE_URL_PROPERTY = "belribex.base_url";

    private BelribexApi() {
    }

    /**
     * Always returns the base with exactly one trailing slash, so the endpoint paths below are
     * written without a leading one: "x/y" becomes "x/y/", and "api/home" then gives
     * "x/y/api/home".
     */
    static String baseUrl(Context context) {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            // A null context falls back to the one HttpManager holds, so the resource lookup still
            // works when callers pass none.
            Context c = context != null ? context : HttpManager.getInstance().context;
            url = c.getString(R.string.base_url);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static <T> void get(Context context, String path, String tag, RequestParams params, JsonCallback<T> callback) {
        // withToken runs on each call, so the token is read fresh for every request instead of
        // being captured once.
        HttpManager.<T>get(baseUrl(context) + path).tag(tag).params(withToken(params)).execute(callback);
    }

    private static <T> void post(Context context, String path, String tag, RequestParams params, JsonCallback<T> callback) {
        HttpManager.<T>post(baseUrl(context) + path).tag(tag).params(withToken(params)).execute(callback);
    }

    /**
     * A null params becomes a new object, which lets endpoints without parameters pass null. A
     * params object that is passed in is changed in place, so a caller who reuses it carries the
     * token along.
     */
    private static RequestParams withToken(RequestParams params) {
        if (params == null) {
            params = new RequestParams();
        }
        // With no token the key is left out, not sent empty.
        String token = UserSession.getToken();
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }
        return params;
    }

    public static void getConfig(Context context, String tag, RequestParams params, NetBeanCallback<NetBean<GlobalConfigBean>> callback) {
        get(context, "api/config", tag, params, callback);
    }

    public static void getHome(Context context, String tag, int page, NetBeanCallback<NetBean<HomeBean>> callback) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        get(context, "api/home", tag, params, callback);
    }

    public static void getTemplateList(Context context, String tag, String categoryId, int page, NetBeanCallback<NetBean<List<TemplateBean>>> callback) {
        RequestParams params = new RequestParams();
        params.put("categoryId", categoryId);
        params.put("page", page);
        get(context, "api/template/list", tag, params, callback);
    }

    public static void getTemplateStatus(Context context, String tag, RequestParams params, NetBeanCallback<NetBean<TemplateStatusBean>> callback) {
        get(context, "api/template/status", tag, params, callback);
    }

    public static void getTemplateCollect(Context context, String tag, RequestParams params, NetBeanCallback<NetBean<CollectTemplateBean>> callback) {
        get(context, "api/template/collect/list", tag, params, callback);
    }

    /**
     * The generic T lets callers choose the response bean type; the request is the same for any T.
     */
    public static <T extends NetBean> void collectTemplate(Context context, String tag, RequestParams params, NetBeanCallback<T> callback) {
        post(context, "api/template/collect", tag, params, callback);
    }

    public static <T extends NetBean> void collectMusic(Context context, String tag, RequestParams params, NetBeanCallback<T> callback) {
        post(context, "api/music/collect", tag, params, callback);
    }

    public static void getSocialToken(Context context, String tag, String type, String uid, NetBeanCallback<NetBean<SocialTokenBean>> callback) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("uid", uid);
        post(context, "api/social/token", tag, params, callback);
    }

    /**
     * Puts the installed versionName into the caller's params as "version" before the GET. params
     * must be non-null here, because put is called on it before withToken could create one. If the
     * package lookup fails, the request still goes out without a version.
     */
    public static void checkUpdate(Context context, String tag, RequestParams params, JsonCallback<NetBean<AppUpdateInfoResult>> callback) {
        try {
            params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        get(context, "api/app/update", tag, params, callback);
    }

    public static void sendFeedback(Context context, String tag, RequestParams params, NetBeanCallback<NetBean<Void>> callback) {
        post(context, "api/feedback", tag, params, callback);
    }

    public static void feedbackTemplate(Context context, String tag, RequestParams params, NetBeanCallback<NetBean<Void>> callback) {
        post(context, "api/feedback/template", tag, params, callback);
    }

    public static void getShareVideo(Context context, String tag, RequestParams params, JsonCallback<NetBean<GetShareVideoBean>> callback) {
        post(context, "api/share/video", tag, params, callback);
    }

    public static void reportStats(Context context, String tag, RequestParams params, JsonCallback<NetBean<Void>> callback) {
        post(context, "api/stats", tag, params, callback);
    }

    /**
     * Passes null params, so withToken supplies a params object that holds only the token, if
     * there is one.
     */
    public static void getFilter(Context context, String tag, NetBeanCallback<NetBean<List<FilterCategoryBean>>> callback) {
        get(context, "api/filter", tag, null, callback);
    }

    public static void getTextStyle(Context context, String tag, NetBeanCallback<NetBean<List<TextStyleBean>>> callback) {
        get(context, "api/textstyle", tag, null, callback);
    }

    public static void getMusic(Context context, String tag, NetBeanCallback<NetBean<List<MusicCategoryBean>>> callback) {
        get(context, "api/music", tag, null, callback);
    }

    public static void requestStickerList(Context context, String tag, NetBeanCallback<NetBean<List<StickerBean>>> callback) {
        get(context, "api/sticker", tag, null, callback);
    }

    public static void downloadMaterial(Context context, StickerBean bean, String tag, int index, DownloadListener listener) {
        downloadFile(context, bean, tag, index, listener);
    }

    /**
     * Downloads file index of the bean into its save folder, named by its MD5. A file whose MD5 is
     * not the bean's is deleted and reported to onFailure.
     */
    public static void downloadFile(Context context, AbstractDownloadStatus bean, String tag, int index, final DownloadListener listener) {
        // md5 and listener are final because the anonymous callback below reads them.
        final String md5 = bean.getMd5(index);
        // String.valueOf turns a null URL into the text "null" instead of throwing here.
        String url = String.valueOf(bean.getUrl(index));
        // Without an MD5 the file takes the URL's last path segment as its name: ".../a/b.png"
        // gives "b.png".
        String name = TextUtils.isEmpty(md5) ? url.substring(url.lastIndexOf('/') + 1) : md5;
        // Neither the base URL nor the token is used; the bean's URL is requested as it is.
        HttpManager.<File>get(url).tag(tag).execute(new FileCallback(bean.getSavePath(context, index), name) {
            @Override
            File convertResponse(Response response) throws Exception {
                // convertResponse runs before onSuccess, so the MD5 check and onFileReady both
                // come before onComplete, and a throw here skips onSuccess.
                File file = super.convertResponse(response);
                // The comparison ignores case, so an upper- or lower-case MD5 from the server
                // matches FileHasher's result; with no MD5 the check is skipped.
                if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(FileHasher.fileMd5(file))) {
                    file.delete();
                    throw new IOException("MD5 mismatch: " + file.getName());
                }
                listener.onFileReady(file);
                return file;
            }

            @Override
            public void onSuccess(HttpResponse<File> response) {
                // response.body is the file that convertResponse checked and returned.
                listener.onComplete(response.body);
            }

            @Override
            public void onError(HttpResponse<File> response) {
                listener.onFailure(response);
            }
        });
    }
}
