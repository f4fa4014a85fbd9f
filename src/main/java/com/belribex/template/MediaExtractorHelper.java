package com.belribex.template;

import android.media.MediaExtractor;
import android.util.Log;

/**
 * MediaExtractor 辅助方法。
 */
final class MediaExtractorHelper {

    /**
     * 在 syncPts 附近多次 seek，尽量使 MediaExtractor 落在
     * 时间戳与 syncPts 精确匹配的关键帧上。
     *
     * @param extractor    已选择视频轨道的 MediaExtractor
     * @param syncPtsUs    要跳转的关键帧 pts（微秒）
     * @param extraDelayUs 安全余量（微秒）
     */
    static void seekToSyncFrame(MediaExtractor extractor, long syncPtsUs, long extraDelayUs) {
        // Each attempt succeeds only if the landed sample time exactly equals syncPtsUs.
        extractor.seekTo(syncPtsUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        if (extractor.getSampleTime() == syncPtsUs) return;

        extractor.seekTo(syncPtsUs + extraDelayUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        if (extractor.getSampleTime() == syncPtsUs) return;

        // A fixed 5 ms nudge covers sync frames whose stored timestamp is slightly after the
        // requested one.
        extractor.seekTo(syncPtsUs + 5_000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        if (extractor.getSampleTime() == syncPtsUs) return;

        // 均未命中，退回到之前的关键帧
        extractor.seekTo(syncPtsUs + extraDelayUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        Log.e("MediaExtractorHelper", "寻找安全区，最后一次seek: syncPts=" + syncPtsUs
                + ", seekTime=" + extractor.getSampleTime());
    }
}
