/*
 * Gives an IntentService a foreground notification: each start command first promotes the service
 * with a notification on the audio_cache channel, then hands the intent to IntentService's own
 * queue. Subclasses pass their worker name and notification id and implement onHandleIntent.
 */
package com.talveno.urlwabil;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService started with ContextCompat.startForegroundService: it enters the foreground at
 * once and leaves it when its queue is done.
 */
abstract class ForegroundIntentService extends IntentService {

    private final int notificationId;

    ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Runs before the intent is queued, so the promotion happens at once on every start rather
        // than after earlier work finishes.
        startForeground(notificationId, notification);
        return super.onStartCommand(intent, flags, startId);
    }
}
