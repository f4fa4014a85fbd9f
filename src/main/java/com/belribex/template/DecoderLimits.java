/*
 * Answers two device questions from the AVC decoder chosen by MediaCodecUtils.getHardwareDecoder
 * and from build properties: whether a requested instance count fits within the codec limit minus
 * two, and whether the device is usable. Below API 23 the limit comes from fixed values chosen by SDK
 * level, brand, manufacturer and model.
 */
package com.belribex.template;

import android.media.MediaCodecInfo;
import android.os.Build;

public final class DecoderLimits {
    public static boolean hasEnoughInstances(int i) {
        // Example: a reported limit of 16 allows up to 14; the pre-21 default of 8 allows up to 6.
        return i <= getMaxInstances("video/avc") + -2;
    }

    private static int getMaxInstances(String mimeType) {
        MediaCodecInfo codecInfo = MediaCodecUtils.getHardwareDecoder(mimeType);
        if (codecInfo == null) {
            return 0;
        }
        MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(mimeType);
        if (Build.VERSION.SDK_INT >= 23) {
            return capabilitiesForType.getMaxSupportedInstances();
        }
        // Below API 23 the instance limit is not reported, so fall back to known values
        int defaultInstances = Build.VERSION.SDK_INT >= 21 ? 12 : 8;
        if (!Build.BRAND.equalsIgnoreCase("meitu")) {
            if (!Build.MANUFACTURER.equalsIgnoreCase("meitu")) {
                return defaultInstances;
            }
        }
        if (Build.MODEL.equalsIgnoreCase("Meitu M4s")) {
            return 12;
        }
        return 8;
    }

    public static boolean isDeviceSupported() {
        // Only the one matched model on a matching brand or manufacturer below API 23 is reported
        // unsupported.
        if ((Build.VERSION.SDK_INT >= 23) || (!Build.BRAND.equalsIgnoreCase("meitu") && !Build.MANUFACTURER.equalsIgnoreCase("meitu"))) {
            return true;
        }
        return !Build.MODEL.equalsIgnoreCase("Meitu M4s");
    }
}
