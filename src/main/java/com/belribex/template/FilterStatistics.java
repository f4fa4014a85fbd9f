/*
 * Reports resource usage statistics to the server. Each report method turns a stat bean or a saved
 * workspace into ResStatBean records of action, type and id, and uploadStats sends the list as one
 * JSON request.
 */
package com.belribex.template;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belribex.templateandroid.entity.EditMusicInfo;
import com.belribex.templateandroid.entity.IStatBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.ResStatBean;
import com.belribex.templateandroid.entity.StickerData;
import com.belribex.templateandroid.entity.WorkSpace;

import java.util.ArrayList;
import java.util.List;

public class FilterStatistics {
    private static final String TAG = "bcy";

    private FilterStatistics() {
        // Empty
    }


    private static void uploadStats(Context context, List<ResStatBean> list) {
        // The whole list is serialized with Gson into the metaJson form field; the callback
        // overrides nothing, so the reply is not acted on here.
        String jsonList = new Gson().toJson(list);
        RequestParams params = new RequestParams();
        params.put("metaJson", jsonList, new boolean[0]);
        BelribexApi.reportStats(context, "", params, new JsonCallback<NetBean<Void>>() {
        });
    }

    private static boolean isValidStatBean(IStatBean bean) {
        // A null bean or a null stat id sends nothing, rather than uploading an empty list.
        return bean != null && null != bean.getStatId();
    }

    private static void reportStat(Context context, IStatBean bean, String action) {
        if (!isValidStatBean(bean)) {
            return;
        }
        List<ResStatBean> list = new ArrayList<>();
        list.add(new ResStatBean(action, bean.getStatType(), bean.getStatId()));
        uploadStats(context, list);
    }

    // 应用统计
    public static void reportUse(Context context, IStatBean bean) {
        reportStat(context, bean, "use");
    }

    // 收藏统计
    public static void reportCollect(Context context, IStatBean bean) {
        reportStat(context, bean, "collect");
    }

    // 展示统计
    public static void reportShow(Context context, IStatBean bean) {
        reportStat(context, bean, "show");
    }

    // 作品统计
    public static void reportWorkSpace(Context context, WorkSpace workSpace) {
        // Each saved resource becomes one "save" record; a workspace with none of them still
        // uploads an empty list.
        if (null == workSpace) {
            return;
        }
        List<ResStatBean> list = new ArrayList<>();
        EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
        if (editMusicInfo != null && editMusicInfo.getMusicId() != null) {
            list.add(new ResStatBean("save", "music", editMusicInfo.getMusicId()));
        }

        String filterId = workSpace.getFilterId();
        String defFilterId = "origin";
        // The "origin" filter id and an empty id are skipped; any other filter id is recorded.
        if (!TextUtils.isEmpty(filterId) && !defFilterId.equals(filterId)) {
            list.add(new ResStatBean("save", "filter", filterId));
        }

        List<StickerData> stickerDataList = workSpace.getStickerList();
        if (stickerDataList != null) {
            for (StickerData stickerData : stickerDataList) {
                if (null != stickerData && null != stickerData.getStickerId()) {
                    String type = "sticker";
                    // Text stickers are counted under type text and all others under sticker; null
                    // entries and null ids are skipped.
                    if (stickerData.isTextSticker()) {
                        type = "text";
                    }
                    list.add(new ResStatBean("save", type, stickerData.getStickerId()));
                }
            }
        }
        if (workSpace.getTemplateId() != null) {
            list.add(new ResStatBean("save", "template", workSpace.getTemplateId()));
        }

        uploadStats(context, list);
    }
}
