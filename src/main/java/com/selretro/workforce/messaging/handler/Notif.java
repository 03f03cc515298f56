/*
 * Collects notification settings through the nested Builder and turns them into a platform
 * notification on send. On Android 8 and later, the channel named channelName is registered with
 * the chosen importance and sound before posting. On older versions, the sound goes on the
 * notification itself and importance is not used. Each notification cancels itself on tap and,
 * when an intent is set, opens it through a PendingIntent keyed by the notification id.
 */
package com.selretro.workforce.messaging.handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.selretro.workforce.R;

/**
 * A notification the handlers put up for what arrived: title, text, the screen it opens and its
 * sound, on a channel of the given name (Android 8 and later).
 */
public class Notif {

    private final String channelName;
    private final String title;
    private final String content;
    private final int importance;
    private final int notificationId;
    private final Intent intent;
    private final String soundUri;

    private Notif(Builder builder) {
        channelName = builder.channelName;
        title = builder.title;
        content = builder.content;
        importance = builder.importance;
        notificationId = builder.notificationId;
        intent = builder.intent;
        soundUri = builder.soundUri;
    }

    public void send(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channelName serves as both the channel id and the label users see in system
            // settings. Creating a channel whose id already exists does not change its sound, so a
            // sound set after the first send on that name is not applied.
            NotificationChannel channel = new NotificationChannel(channelName, channelName, importance);
            if (soundUri != null) {
                channel.setSound(Uri.parse(soundUri), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelName);
        } else {
            builder = new Notification.Builder(context);
            if (soundUri != null) {
                builder.setSound(Uri.parse(soundUri));
            }
        }
        builder.setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_round))
                .setSmallIcon(R.drawable.ic_causeway2)
                .setAutoCancel(true);
        if (intent != null) {
            // Using notificationId as the request code keeps the intents of different
            // notifications apart. FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
            // PendingIntent with those of this intent.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting again with the same id replaces the notification already shown under it.
        manager.notify(notificationId, builder.build());
    }

    public static class Builder {
        private String channelName;
        private String title;
        private String content;
        private int importance = NotificationManager.IMPORTANCE_DEFAULT;
        /**
         * Defaults to 0 when not set, so notifications built without an id replace one another.
         */
        private int notificationId;
        private Intent intent;
        private String soundUri;

        public Builder(Context context) {
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Builder setSoundUri(String soundUri) {
            this.soundUri = soundUri;
            return this;
        }

        public Notif build() {
            return new Notif(this);
        }
    }
}
