/*
 * Provides the channel name and starter flag for this build, parsed once from JSON text in the APK
 * comment and cached in a static field. If the comment is empty, unparsable or lacks either key, a
 * default with channel "examplechannel" and starter false is cached instead, so callers always
 * receive a non-null object.
 */
package com.belribex.template;

import android.content.Context;

import com.belribex.commons.entity.PackerInfo;

import org.json.JSONObject;

public final class ChannelManager {
    private static PackerInfo packerInfo;

    /**
     * Reads the packer info from the apk comment, falling back to a default channel.
     *
     * @param context the application context
     * @return PackerInfo
     */
    public static synchronized PackerInfo getPackerInfo(Context context) {
        if (packerInfo == null) {
            String json = ChannelReader.ApkPath.getApkPath(context);
            try {
                JSONObject js = new JSONObject(json);
                // This local shadows the static field. The static is assigned only after both keys
                // parse, so a half-filled object is never cached.
                PackerInfo packerInfo = new PackerInfo();
                packerInfo.setChannel(js.getString("channel"));
                packerInfo.setStarter(js.getBoolean("is_starter"));
                ChannelManager.packerInfo = packerInfo;
            } catch (Exception e) {
            }
        }

        // Reached after a parse failure. The fallback is cached too, so the comment is not read
        // again.
        if (packerInfo == null) {
            packerInfo = new PackerInfo();
            packerInfo.setChannel("examplechannel");
            packerInfo.setStarter(false);
        }

        return packerInfo;
    }
}
