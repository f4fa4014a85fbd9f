/*
 * Encoder type that also provides a Surface through getSurface.
 */
package com.belribex.template;

import android.view.Surface;

public interface VideoEncoder extends EncoderCallbacks {
    /**
     * 获取视频编码器的surface
     */
    Surface getSurface();
}
