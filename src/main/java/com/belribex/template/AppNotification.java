/*
 * Builds download notifications. The Builder constructor registers the channel on API 26 and
 * later, then wraps a NotificationCompat.Builder that has the system download icon and alert-once
 * set. The setters chain on that inner builder, and build() returns the Notification, which can
 * then be posted through AppNotificationManager's notify.
 */
package com.belribex.template;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Download notifications: NotificationCompat on the app's one channel (created on API 26+).
 */
public final class AppNotification {

    /**
     * Serves as both the channel id and its visible name; the compat builder is given the same id,
     * so its notifications land on the channel registered here.
     */
    static final String CHANNEL_ID = "download";

    private AppNotification() {
    }

    public static final class Builder {

        private final NotificationCompat.Builder builder;

        /** style 0: a download progress notification. */
        public Builder(Context context, byte style) {
            // Notification channels exist only from API 26; creating a channel whose id already
            // exists is accepted, so every Builder may safely repeat this call.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                        NotificationManager.IMPORTANCE_LOW));
            }
            // setOnlyAlertOnce stops repeated progress updates posted under the same id from
            // sounding or vibrating again.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOnlyAlertOnce(true);
        }

        public Builder setOngoing() {
            builder.setOngoing(true);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** percent of 100. */
        public Builder setProgress(int percent) {
            // The maximum is fixed at 100 and the bar is determinate, so percent is expected in
            // 0..100.
            builder.setProgress(100, percent, false);
            return this;
        }

        /** Shows the time the notification was posted. */
        public void show() {
            builder.setShowWhen(true).setWhen(System.currentTimeMillis());
        }

        public Notification build() {
            return builder.build();
        }
    }
}
