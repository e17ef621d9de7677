/*
 * Builds notifications from a title, text and icon, plus optional settings held in fields. On
 * Android O and later it uses the platform builder, and below O the support-library builder. On O
 * and later the constructor first registers a low-importance, silent channel with id "default",
 * which that path's notifications target. Setters return this for chaining before
 * buildNotification. Their values stay on the instance and apply to every later build, and any
 * extra flags are ORed into each result.
 */
package com.garlator.ksyunyiqian.update;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class NotificationUtils extends ContextWrapper {

    private NotificationManager notificationManager;

    /**
     * These settings apply to each build. A field left at its default (null, empty, 0 or false) is
     * either skipped or passed as that default.
     */
    private boolean ongoing = false;
    private RemoteViews contentView = null;
    private PendingIntent contentIntent = null;
    private String ticker = "";
    private int priority = Notification.PRIORITY_DEFAULT;
    private boolean onlyAlertOnce = false;
    private long when = 0; // unix time in milliseconds
    private Uri sound = null;
    private int defaults = 0; // int bitfield
    private long[] vibrate = null;
    private int flags[];

    public NotificationUtils(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        // IMPORTANCE_LOW together with setSound(null, null) below makes this channel's
        // notifications silent. The channel is registered on each construction, and registering
        // the same id again does not create a duplicate.
        NotificationChannel channel = new NotificationChannel("default", "Default_Channel", NotificationManager.IMPORTANCE_LOW);
        channel.canBypassDnd();
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setLightColor(Color.RED);
        channel.canShowBadge();
        channel.getAudioAttributes();
        channel.getGroup();
        channel.setBypassDnd(true);
        channel.setSound(null, null);
        channel.shouldShowLights();
        channel.setShowBadge(true);
        getNotificationManager().createNotificationChannel(channel);

    }

    /**
     * Looks up the system service on the first call and caches it, so createChannel and later
     * calls share one manager.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void cancelAll2() {
        getNotificationManager().cancelAll();
    }

    /**
     * Flags example: after setFlags(Notification.FLAG_NO_CLEAR, Notification.FLAG_INSISTENT), both
     * bits are ORed onto the flags the builder already set, such as the auto-cancel bit, and do
     * not replace them.
     */
    public Notification buildNotification(String title, String content, int iconId) {
        Notification noti = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noti = createBuilder(title, content, iconId).build();
        } else {
            noti = createCompatBuilder(title, content, iconId).build();
        }
        if (flags != null && flags.length > 0) {
            for (int i = 0; i < flags.length; i++) {
                noti.flags |= flags[i];
            }
        }
        return noti;
    }


    /**
     * On the pre-O path the support builder takes no channel, and the priority field then
     * overrides the default priority set just above.
     */
    private NotificationCompat.Builder createCompatBuilder(String title, String content, int iconId) {
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "default");
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(iconId)
                .setPriority(priority)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setOngoing(ongoing);

        if (contentView != null) {
            builder.a(contentView);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        // An empty ticker, which is the default, is skipped, so ticker text is set only when the
        // string is non-empty.
        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }
        // A when of 0 counts as unset and leaves the builder's default timestamp in place.
        if (when != 0) {
            builder.setWhen(when);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        if (defaults != 0) {
            builder.setDefaults(defaults);
        }
        builder.setAutoCancel(true);
        return builder;
    }

    /**
     * This O-and-later path targets the "default" channel registered in createChannel. The vibrate
     * pattern is applied here only.
     */
    private Notification.Builder createBuilder(String title, String content, int iconId) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "default")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(iconId)
                .setOngoing(ongoing)
                .setPriority(priority)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setAutoCancel(true);
        if (contentView != null) {
            builder.setContent(contentView);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }
        if (when != 0) {
            builder.setWhen(when);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        if (defaults != 0) {
            builder.setDefaults(defaults);
        }
        if (vibrate != null) {
            builder.setVibrate(vibrate);
        }
        return builder;
    }

    public NotificationUtils setContentView(RemoteViews contentView) {
        this.contentView = contentView;
        return this;
    }

    public NotificationUtils setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public NotificationUtils setOnlyAlertOnce2(boolean onlyAlertOnce) {
        this.onlyAlertOnce = onlyAlertOnce;
        return this;
    }

    /**
     * Stores the varargs array as given. Calling with no arguments leaves an empty array, which
     * buildNotification skips.
     */
    public NotificationUtils setFlags(int... flags) {
        this.flags = flags;
        return this;
    }
}
