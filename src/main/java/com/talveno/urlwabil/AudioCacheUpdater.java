/*
 * Marks one key as downloaded in a named cache file. It uses the map AudioCacheService has
 * registered under that name; otherwise it loads the file, or starts an empty map when the file is
 * absent, and registers the result so later callers share it. The whole map is then saved back and
 * the outcome broadcast.
 */
package com.talveno.urlwabil;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache file other than the current one
 * and broadcasts the result.
 */
public class AudioCacheUpdater extends ForegroundIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 437671002);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.talveno.urlwabil.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talveno.urlwabil.extra.KEY");
        String path = intent.getStringExtra("com.talveno.urlwabil.extra.PATH");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if(map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            // Saved and file name are set before the status, so a status listener told DOWNLOADED
            // already finds the entry cached.
            map.setSaved(key, true);
            // Only the file's name is kept, for example "track.mp3" from ".../Music/track.mp3";
            // getPath later rebuilds the full path from the Music directory.
            map.setFileName(key, new File(path).getName());
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result.setAction("com.talveno.urlwabil.AudioCacheUpdater.broadcast.SAVED");
            // On success every incoming extra is copied to the broadcast; on failure only the key
            // is sent.
            result.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.talveno.urlwabil.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.talveno.urlwabil.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
