package com.talveno.urlwabil;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map AudioCacheService registered under a file name to that
 * file of the app's private files, and broadcasts the result.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 437671001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with ContextCompat.startForegroundService, so it enters the foreground at once.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "com.talveno.urlwabil.AudioCacheSaver.broadcast.ERROR";
        if(map != null) {
            try {
                map.save(this, filename);
                action = "com.talveno.urlwabil.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty.
        stopForeground(true);
        super.onDestroy();
    }
}
