/*
 * Stand-in for the Umeng share SDK's ShareAction (com.umeng.socialize). Instead of a platform's
 * SDK, share() hands the title, text and link to Android's share sheet (ACTION_SEND); the result
 * reaches the listener when the sheet returns (UMShareAPI.onActivityResult), or onError when no
 * app takes the intent.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.belribex.template.SharePlatform;
import com.belribex.template.ShareWebMedia;

/**
 * The chosen platform never shapes the intent; it only travels to the listener callbacks, whereas
 * Umeng's ShareAction hands the content to that platform's app. The thumb set on the media is
 * never read, so no image is shared.
 */
public class ShareAction {
    static final int REQUEST_CODE = 10103;

    private final Activity activity;
    private SharePlatform platform;
    private ShareWebMedia media;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SharePlatform platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(ShareWebMedia media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        StringBuilder body = new StringBuilder();
        String subject = null;
        if (media != null) {
            subject = media.getTitle();
            append(body, media.getTitle());
            append(body, media.getDescription());
        }
        append(body, text);
        if (media != null) {
            append(body, media.getUrl());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
            if (listener != null) {
                UMShareAPI.get(activity).setPendingShare(platform, listener);
            }
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
        }
    }

    private static void append(StringBuilder body, String part) {
        if (!TextUtils.isEmpty(part)) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(part);
        }
    }
}
