/*
 * Wraps NotificationManagerCompat. from() makes a new wrapper on each call, notify posts or
 * replaces the notification with that id, and cancel removes it.
 */
package com.belribex.template;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Posts and cancels notifications through the support library's NotificationManagerCompat.
 */
public final class AppNotificationManager {

    private final NotificationManagerCompat manager;

    /**
     * The constructor is private, so instances come only from from().
     */
    private AppNotificationManager(Context context) {
        manager = NotificationManagerCompat.from(context);
    }

    public static AppNotificationManager from(Context context) {
        return new AppNotificationManager(context);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
