/*
 * Stand-in for the Umeng share SDK's UMImage as the app builds it: the app's icon as a share thumb.
 * The share sheet takes text only, so the stand-in ShareAction does not send it.
 */
package com.belribex.template;

import android.content.Context;

public class ShareImage {
    final int iconRes;

    public ShareImage(Context context) {
        iconRes = context.getApplicationInfo().icon;
    }
}
