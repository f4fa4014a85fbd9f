/*
 * Holder of the file info that VideoFile and the MediaProbe decoders hand out, so that
 * MediaFile.Info and MediaProbe.Info name one class.
 */
package com.belribex.template;

public interface MediaFile {
    /** 视频文件信息 */
    final class Info {
        String mimeType;            // 类型
        public int width;
        public int height;
        public int rotation;
        public int colorFormat;
        public long duration;       // 持续时间，微秒
    }
}
