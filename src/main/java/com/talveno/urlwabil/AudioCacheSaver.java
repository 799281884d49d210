/*
 * Writes a registered cache map to its file on a foreground worker thread and reports SAVED or
 * ERROR by local broadcast. The file name goes out as an extra so receivers can match the result.
 */
package com.talveno.urlwabil;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map AudioCacheService registered under a file name to that
 * file of the app's private files, and broadcasts the result.
 */
public class AudioCacheSaver extends ForegroundIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", 437671001);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default. It becomes SAVED only when a map is registered under the name and
        // save finishes without an IOException, so an unregistered name writes nothing.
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
}
